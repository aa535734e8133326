// Stand-in for the Orhanobut Logger library (com.orhanobut.logger), which no registry here serves.
package com.orhanobut.logger;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Turns each message into a CSV line (time, level, tag, message) appended to logger/logs.csv on external storage. */
public class CsvFormatStrategy implements FormatStrategy {

    private final String tag;
    private final File file;
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss.SSS", Locale.US);

    private CsvFormatStrategy(Builder builder) {
        tag = builder.tag;
        // The library fills numbered, size-capped logs_N.csv files; this stub appends to one
        // logs.csv.
        file = new File(new File(Environment.getExternalStorageDirectory(), "logger"), "logs.csv");
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Override
    public synchronized void log(int priority, String onceOnlyTag, String message) {
        String logTag = onceOnlyTag != null && !onceOnlyTag.equals(tag) ? tag + "-" + onceOnlyTag : tag;
        // The library also writes an epoch-millis column and the level's name rather than its
        // number.
        String line = dateFormat.format(new Date()) + "," + priority + "," + logTag + ","
                + message.replace("\n", " <br> ") + "\n";
        file.getParentFile().mkdirs();
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.e(logTag, "cannot write log file " + file, e);
        }
    }

    public static class Builder {
        private String tag = "PRETTY_LOGGER";

        public Builder tag(String val) {
            tag = val;
            return this;
        }

        public CsvFormatStrategy build() {
            return new CsvFormatStrategy(this);
        }
    }
}
