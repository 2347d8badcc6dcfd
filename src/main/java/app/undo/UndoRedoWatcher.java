/*
 * Records every edit to a TextView's text as a change holding its position, the text it replaced
 * and the text it inserted, and replays those changes backwards on undo and forwards on redo.
 * ChangeWatcher captures the old text in beforeTextChanged and the new text in onTextChanged, then
 * pushes each pair into ChangeHistory, a list with a cursor. While undo or redo writes to the
 * text, the suppressed flag makes the watcher skip that write, so replaying records no new
 * history.
 */
package app.undo;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

import java.util.LinkedList;

public class UndoRedoWatcher
{
    private ChangeHistory history;
    private TextView textView;
    private ChangeWatcher watcher;
    /**
     * Set only around the replace calls in undo and redo; text watchers are notified during
     * replace, so the flag is still true when the callbacks run.
     */
    private boolean suppressed = false;
    
    public UndoRedoWatcher(TextView textView)
    {
        this.textView = textView;
        history = new ChangeHistory();
        watcher = new ChangeWatcher();
        // Only edits made after this registration reach the history.
        textView.addTextChangedListener(watcher);
    }
    
    public void redo()
    {
        TextChange redo = history.nextItem();
        
        if (redo == null)
        {
            return;
        }
        
        Editable text = textView.getEditableText();
        
        // Redo replays a change forward by swapping the text it removed for the text it inserted.
        // Example: index 4, before "ab", after "xyz" replaces range 4 to 6 with "xyz".
        int start = redo.index;
        int end = redo.index + ((redo.before != null) ? redo.before.length() : 0);
        
        suppressed = true;
        text.replace(start, end, redo.after);
        suppressed = false;
        
        // Every UnderlineSpan in the whole text is removed, not only those in the replaced range.
        for (UnderlineSpan span : text.getSpans(0, text.length(), UnderlineSpan.class))
        {
            text.removeSpan(span); // clear underlines
        }
        
        // The cursor lands after the inserted text: 4 + 3 = 7 in the example above.
        Selection.setSelection(text, redo.after != null ? start + redo.after.length() : start);
    }
    
    public void undo()
    {        
        TextChange undo = history.previousItem();
        
        if (undo == null)
        {
            return;
        }
        
        Editable text = textView.getEditableText();
        
        // Undo removes what the change inserted and puts back what it replaced. With index 4,
        // after "xyz" and before "ab", range 4 to 7 becomes "ab" and the cursor goes to 6.
        int start = undo.index;
        int end = undo.index + ((undo.after != null) ? undo.after.length() : 0);
        
        suppressed = true;
        text.replace(start, end, undo.before);
        suppressed = false;
        
        for (UnderlineSpan span : text.getSpans(0, text.length(), UnderlineSpan.class))
        {
            text.removeSpan(span); // clear underlines
        }
        
        Selection.setSelection(text, undo.before != null ? start + undo.before.length() : start);        
    }
    
    /**
     * Entries before position can be undone and entries at or after it can be redone; each undo or
     * redo moves the cursor by one.
     */
    private final class ChangeHistory
    {
        private final LinkedList<TextChange> items = new LinkedList<TextChange>();
        private int position = 0;
        
        private int limit = 20; // maximum number of items kept in the history
        
        private void add(TextChange item)
        {
            // A new edit drops every entry after the cursor, so typing after an undo discards the
            // changes that could have been redone.
            while (items.size() > position)
            {
                items.removeLast();
            }
            items.add(item);
            position++;

            // limit is 20 here, so trimming always runs; a negative limit would keep every entry.
            if (limit >= 0)
            {
                trim();
            }
        }
        
        private TextChange nextItem()
        {
            // A cursor at the end of the list means there is nothing to redo.
            if (position >= items.size())
            {
                return null;
            }
            TextChange item = items.get(position);
            position++;
            return item;
        }
        
        private TextChange previousItem()
        {
            // A cursor at 0 means there is nothing left to undo.
            if (position == 0)
            {
                return null;
            }
            position--;
            return items.get(position);
        }
        
        private void trim()
        {
            // Each dropped entry is the oldest one, so the cursor shifts left with it: 21 entries
            // with the cursor at 21 become 20 entries with the cursor at 20.
            while (items.size() > limit)
            {
                items.removeFirst();
                position--;
            }
            // Keeps the cursor from going negative when more entries were dropped than lay before
            // it.
            if (position < 0)
            {
                position = 0;
            }
        }
    }
    
    /**
     * One edit: the index where it starts, the text it replaced and the text it inserted, fixed
     * once built.
     */
    private final class TextChange
    {
        private final int index;
        private final CharSequence before;
        private final CharSequence after;
        
        private TextChange(int index, CharSequence before, CharSequence after)
        {
            this.index = index;
            this.before = before;
            this.after = after;
        }
    }
    
    private final class ChangeWatcher implements TextWatcher
    {
        /**
         * Holds the replaced text between the two callbacks until onTextChanged pairs it with the
         * inserted text.
         */
        private CharSequence before;
        private CharSequence after;
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
            if (suppressed)
            {
                return;
            }
            // Runs before the edit, so the count characters at start are still the old ones.
            before = s.subSequence(start, start + count);
        }
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
            if (suppressed)
            {
                return;
            }
            // Here count is the length of the new text, so this slice is what was inserted; for a
            // pure deletion it is empty.
            after = s.subSequence(start, start + count);
            // Every callback becomes its own entry; adjacent edits such as single keystrokes are
            // never merged.
            history.add(new TextChange(start, this.before, this.after));
        }
        
        @Override
        public void afterTextChanged(Editable s)
        {

        }
    }
    
}
