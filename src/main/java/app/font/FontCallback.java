/*
 * Single-method callback that receives the FontLoader.FontResult of one fetch.
 */
package app.font;

/**
 * Receives the outcome of a font fetch.
 */
interface FontCallback {
    void onResult(FontLoader.FontResult result);
}
