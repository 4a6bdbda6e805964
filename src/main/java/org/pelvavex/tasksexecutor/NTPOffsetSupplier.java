package org.pelvavex.tasksexecutor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Optional;
import java.util.function.Supplier;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A time offset supplier that calculates offset from the local machine and a nist time server.
 */
public class NTPOffsetSupplier implements Supplier<Long> {
    public static final String IGNORE_NTP = "org.pelvavex.tasksexecutor.ignore.ntp.offset";
    private static Logger LOG = LoggerFactory.getLogger(NTPOffsetSupplier.class);

    @Override
    public Long get() {
        if (!Boolean.getBoolean(IGNORE_NTP)) {
            NTPUDPClient client = new NTPUDPClient();
            // We want to timeout if a response takes longer than 5 seconds
            client.setDefaultTimeout(5000);
            try {
                client.open();
                TimeInfo timeInfo = client.getTime(InetAddress.getByName("time.nist.gov"));
                timeInfo.computeDetails();
                // The absolute offset is returned, so a clock behind or ahead both move "now"
                // forward by the difference; a null offset becomes 0.
                return Optional.ofNullable(timeInfo.getOffset()).map(Math::abs).orElse(0L);
            } catch (IOException e) {
                LOG.warn("Unable to get internet time", e);
            } finally {
                client.close();
            }
        }
        return 0L;
    }
}
