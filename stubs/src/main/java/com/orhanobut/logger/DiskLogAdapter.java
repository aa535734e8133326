// Stand-in for the Orhanobut Logger library (com.orhanobut.logger), which no registry here serves.
package com.orhanobut.logger;

/** Writes every priority to disk, through its (CSV) format strategy. */
public class DiskLogAdapter extends AndroidLogAdapter {

    public DiskLogAdapter(FormatStrategy formatStrategy) {
        super(formatStrategy);
    }
}
