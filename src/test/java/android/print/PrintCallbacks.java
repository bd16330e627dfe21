package android.print;

/** The answers of a print document adapter, kept as the print spooler receives them (its callbacks are made in this package only). */
public final class PrintCallbacks {
    private PrintCallbacks() {
    }

    public static final class Layout extends PrintDocumentAdapter.LayoutResultCallback {
        public PrintDocumentInfo info;
        public boolean changed;

        @Override
        public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            this.info = info;
            this.changed = changed;
        }
    }

    public static final class Write extends PrintDocumentAdapter.WriteResultCallback {
        public PageRange[] pages;
        public CharSequence error;

        @Override
        public void onWriteFinished(PageRange[] pages) {
            this.pages = pages;
        }

        @Override
        public void onWriteFailed(CharSequence error) {
            this.error = error;
        }
    }
}
