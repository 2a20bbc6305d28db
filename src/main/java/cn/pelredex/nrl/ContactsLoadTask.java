/*
 * Does the contacts work off the calling thread in one of two modes. Mode 0 loads the stored file
 * first and downloads only when the data looks old or too small, while any other mode always calls
 * refresh. Errors are recorded in contacts.loadError as the exception's simple class name and
 * message. The callback runs in a finally block, so it fires whether or not loading worked.
 */
package cn.pelredex.nrl;

import java.io.File;

public final class ContactsLoadTask implements Runnable {
        public final int mode;
        public final ContactsCache contacts;
        public final Runnable callback;

        public ContactsLoadTask(ContactsCache contacts, Runnable callback, int mode) {
            this.mode = mode;
            this.contacts = contacts;
            this.callback = callback;
        }

        @Override
        public final void run() {
            switch (mode) {
                case 0:
                    try {
                        File file = new File(contacts.context.getFilesDir(), "contacts.json.gz");
                        long last = contacts.context.getSharedPreferences("arch", 0).getLong("contacts.last.v2", 0L);
                        // This is checked before loading, so a file missing at this moment forces
                        // a refresh below.
                        boolean missing = !file.exists();
                        if (file.exists()) {
                            try {
                                contacts.loadFile(file);
                                contacts.loaded = true;
                            } catch (Throwable e) {
                                contacts.loadError = e.getClass().getSimpleName() + ": " + e.getMessage();
                            }
                        }
                        // 文件缺失、超过 4 小时未刷新或条目少于 1000 时重新下载
                        boolean stale = missing || System.currentTimeMillis() - last > 14400000L;
                        if (!stale) {
                            int size;
                            // Read under the same lock that loadFile holds while swapping the
                            // table.
                            synchronized (contacts.entries) {
                                size = contacts.entries.size();
                            }
                            // This also covers a file that failed to parse, since a failed load
                            // leaves entries at whatever size it had before.
                            stale = size < 1000;
                        }
                        if (stale) {
                            try {
                                contacts.refresh();
                            } catch (Throwable e) {
                                contacts.loadError = e.getClass().getSimpleName() + ": " + e.getMessage();
                            }
                        }
                    } finally {
                        if (callback != null) callback.run();
                    }
                    break;
                default:
                    try {
                        contacts.refresh();
                    } catch (Throwable e) {
                        contacts.loadError = e.getClass().getSimpleName() + ": " + e.getMessage();
                    } finally {
                        if (callback != null) callback.run();
                    }
                    break;
            }
        }
    }
