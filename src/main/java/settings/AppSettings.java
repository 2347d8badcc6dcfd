/*
 * Contract that the service client and crypto helpers call for the current timestamp text, writing
 * a file, number formatting, saving a named flag and the website address.
 */
package settings;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Settings and helpers the service client and the crypto helpers depend on.
 */
public interface AppSettings {

    String timestampNow();

    File writeFile(String filePathName, byte[] data) throws IOException;

    String formatTwoDigits(int number);

    String formatThreeDigits(int number);

    void saveFlag(String flagName, boolean flag, Context context);

    String getWebsiteUrl();
}
