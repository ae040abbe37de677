package games.my.mrgs.billing.internal.huawei;

import com.huawei.hms.support.api.client.Status;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Carries a Status, which is neither Parcelable nor Serializable, through an Intent extra: the
 * extra holds only an id, the Status stays in this process's memory until taken.
 */
public final class StatusFix implements Serializable {
    private static final Map<Long, Status> STATUSES = new ConcurrentHashMap<>();
    private static final AtomicLong NEXT_ID = new AtomicLong();
    private final long id = NEXT_ID.incrementAndGet();

    public StatusFix(Status status) {
        STATUSES.put(id, status);
    }

    /**
     * The status, once; null after that or when this process did not make it.
     */
    Status take() {
        return STATUSES.remove(id);
    }
}
