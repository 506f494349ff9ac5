/*
 * Adapts the print framework's write and layout result callbacks to small interfaces, so code
 * driving a PrintDocumentAdapter directly receives each outcome as a plain method call; it is
 * declared in android.print because those callback classes cannot be subclassed from other
 * packages.
 */
package android.print;

public class SejilliPrintCallbacks {
    public interface WriteCb {
        void finished(PageRange[] pages);
        void failed(CharSequence error);
    }
    public static class Write extends PrintDocumentAdapter.WriteResultCallback {
        private final WriteCb cb;
        public Write(WriteCb cb) { this.cb = cb; }
        @Override public void onWriteFinished(PageRange[] pages) { cb.finished(pages); }
        @Override public void onWriteFailed(CharSequence error) { cb.failed(error); }
        /**
         * Cancellation has no callback of its own: it reaches failed with the text "cancelled", so
         * only that string tells it apart from a real error.
         */
        @Override public void onWriteCancelled() { cb.failed("cancelled"); }
    }

    public interface LayoutCb {
        void finished(PrintDocumentInfo info, boolean changed);
        void failed(CharSequence error);
    }
    public static class Layout extends PrintDocumentAdapter.LayoutResultCallback {
        private final LayoutCb cb;
        public Layout(LayoutCb cb) { this.cb = cb; }
        @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            cb.finished(info, changed);
        }
        @Override public void onLayoutFailed(CharSequence error) { cb.failed(error); }
        /**
         * As in Write, a cancelled layout is reported through failed("cancelled").
         */
        @Override public void onLayoutCancelled() { cb.failed("cancelled"); }
    }
}
