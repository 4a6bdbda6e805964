package org.pelvavex.tasksexecutor;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A supplier that takes a time offset supplier (potentially long time waiting), calls it in a separate thread and offers a faster way to get a previous call
 * result. This lets storing valid time offsets in preferences for a prestart enabled behaviour
 */
public class LocalTimeOffsetSupplier implements Supplier<Long> {
    private static Logger LOG = LoggerFactory.getLogger(LocalTimeOffsetSupplier.class);

    public static final String NODE = "timeOffset";
    public static final String LAST_GET_TIME = "lgtKey";
    public static final String LAST_OFFSET = "loKey";

    private Optional<CompletableFuture<Long>> asyncOffsetSupplier = Optional.empty();

    /**
     * A null supplier means no network lookup; a fresh value then becomes 0.
     */
    public LocalTimeOffsetSupplier(Supplier<Long> offsetSupplier) {
        if (Objects.nonNull(offsetSupplier)) {
            asyncOffsetSupplier = Optional.of(CompletableFuture.supplyAsync(offsetSupplier));
        }
    }

    @Override
    public Long get() {
        try {
            Preferences node = Preferences.userRoot().node(NODE);
            Instant lastGetTime = Instant.ofEpochMilli(node.getLong(LAST_GET_TIME, 0));
            if (lastGetTime.isBefore(ZonedDateTime.now().minusDays(1).toInstant())) {
                Long result = asyncOffsetSupplier.map(f -> {
                    try {
                        return f.get();
                    } catch (InterruptedException | ExecutionException e) {
                        LOG.warn("Unable to get internet time", e);
                        // A failed lookup stores 0, so no new lookup happens until a day has
                        // passed.
                        return 0L;
                    }
                }).orElse(0L);
                node.putLong(LAST_OFFSET, result);
                node.putLong(LAST_GET_TIME, Instant.now().toEpochMilli());
                return result;
            } else {
                return node.getLong(LAST_OFFSET, 0L);
            }
        } catch (Exception e) {
            LOG.info("Unable to store offset time", e);
            return 0L;
        }
    }

}
