/*
 * Collects messages sent to the shared "global" java.util.logging logger into an in-memory byte
 * buffer while enabled, and returns them as one UTF-8 string. Each read closes the current
 * handler, decodes its bytes, then installs a new buffer and handler so the next read starts
 * empty.
 */
package games.my.mrgs.internal;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

class MRGSLogBuffer {
    private final Logger logger = Logger.getLogger("global");
    private volatile boolean enabled = false;

    private ByteArrayOutputStream buffer;
    private StreamHandler streamHandler;

    MRGSLogBuffer() {
        setupLogger();
    }

    public void addLog(String log) {
        if (enabled) {
            logger.info(log);
        }
    }

    String getLogString() {
        synchronized (this) {
            try {
                // Closing flushes the handler's pending output into the buffer; without it, recent
                // lines could be missing from the text.
                streamHandler.close();

                String text = new String(buffer.toByteArray(), Charset.forName("UTF-8"));

                // Removes the closed handler from the logger and attaches a new empty buffer.
                setupLogger();

                return text;
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // After running out of memory, capture stops and the buffered text is dropped.
                enabled = false;
                System.gc();
                return "";
            }
        }
    }

    boolean isEnabled() {
        return enabled;
    }

    void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    void setupLogger() {
        synchronized (this) {
            if (streamHandler != null)
                logger.removeHandler(streamHandler);

            buffer = new ByteArrayOutputStream();
            streamHandler = new StreamHandler(buffer, new MRGSLogBufferFormatter());

            // Level.ALL passes every record, including those below INFO logged by other code
            // through this logger.
            logger.setLevel(Level.ALL);
            logger.addHandler(streamHandler);
        }
    }

    static class MRGSLogBufferFormatter extends Formatter {

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        private String calcDate(long millisecs) {
            return dateFormat.format(new Date(millisecs));
        }

        @Override
        public String format(LogRecord r) {
            // Each line is the date, the thread ID, a colon, and the message as given, with no
            // parameter substitution.
            return new StringBuffer(1000).append(calcDate(r.getMillis()))
                    .append(" ")
                    .append(r.getThreadID())
                    .append(": ")
                    .append(r.getMessage())
                    .append("\n")
                    .toString();
        }
    }
}
