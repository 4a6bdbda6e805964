/*
 * Decides whether a task may run from a license key and an encrypted token read from the input
 * JSON. The token is decrypted and parsed with the shared mapper; it must hold the same key and an
 * expires time in epoch milliseconds, which is compared with the current time shifted by an
 * optional offset. Merge, alternate mix, split by size and split by outline level tasks run
 * whatever the license state, while any other task throws UpgradeRequiredException with a
 * localized message. setOffsetProvider must be called before assertCanExecute for the offset to
 * apply; otherwise it is zero.
 */
package org.pelvavex.tasksexecutor;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

import org.pelvavex.server.commons.util.EncryptionUtil;
import org.pelvavex.tasksexecutor.exception.UpgradeRequiredException;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.pelvavex.tasksexecutor.util.JsonUtils;
import org.sejda.model.parameter.AlternateMixMultipleInputParameters;
import org.sejda.model.parameter.MergeParameters;
import org.sejda.model.parameter.SplitByOutlineLevelParameters;
import org.sejda.model.parameter.SplitBySizeParameters;
import org.sejda.model.parameter.base.TaskParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks any limits the user plan has for the given task and asserts its execution can be performed.
 */
public class PlanLimitsEnforcer {
    private static Logger LOG = LoggerFactory.getLogger(PlanLimitsEnforcer.class);

    private ObjectMapper mapper;
    /**
     * Empty means the expiry check uses the plain local clock.
     */
    private Optional<Supplier<Long>> offsetProvider = Optional.empty();

    public PlanLimitsEnforcer(ObjectMapper mapper) {
        this.mapper = mapper;
    }

    public void assertCanExecute(TaskParameters params, JsonNode root) throws UpgradeRequiredException {
        String key = JsonUtils.stringOption(root, "key");
        String token = JsonUtils.stringOption(root, "token");
        LicenseState state = licenseState(key, token);
        // For example an expired token with merge parameters passes, while the same token with any
        // task outside freeLoader throws the expired message.
        if (state != LicenseState.VALID && !freeLoader(params)) {
            if (state == LicenseState.INVALID) {
                throw new UpgradeRequiredException(I18n.localize("Your license key seems to be invalid"));
            }
            throw new UpgradeRequiredException(I18n.localize("Your license key has expired"));
        }
    }

    /**
     * These four parameter types need no valid license.
     */
    private boolean freeLoader(TaskParameters params) {
        return params instanceof MergeParameters || params instanceof AlternateMixMultipleInputParameters
                || params instanceof SplitBySizeParameters || params instanceof SplitByOutlineLevelParameters;
    }

    /**
     * @param key
     * @param token
     * @return the current license state for this key/token
     */
    private LicenseState licenseState(String key, String token) {
        // A missing key or token gives INVALID without trying to decrypt.
        if (Objects.nonNull(key) && Objects.nonNull(token)) {
            try {
                JsonNode tokenNode = mapper.readTree(EncryptionUtil.decrypt("<license-decryption-key>", token));
                if (key.equals(JsonUtils.stringOption(tokenNode, "key"))) {
                    // A token without expires counts as epoch zero and so is always expired; with
                    // an offset of 2000 ms, a token expiring 1000 ms from now is already EXPIRED.
                    long expireValue = JsonUtils.longOption(tokenNode, "expires", 0L);
                    return Instant.ofEpochMilli(expireValue).isBefore(Instant.now().plusMillis(offsetProvider.map(Supplier::get).orElse(0L)))
                            ? LicenseState.EXPIRED
                            : LicenseState.VALID;
                } else {
                    LOG.warn("Invalid license key");
                }
            } catch (Exception e) {
                LOG.warn("Unable to read licensing informations", e);
            }
        } else {
            LOG.warn("Unable to read licensing informations");
        }
        return LicenseState.INVALID;
    }

    /**
     * Passing null clears any earlier provider, so no offset is applied.
     */
    public void setOffsetProvider(Supplier<Long> offsetProvider) {
        this.offsetProvider = Optional.ofNullable(offsetProvider);
    }

    private enum LicenseState {
        VALID, EXPIRED, INVALID
    }
}
