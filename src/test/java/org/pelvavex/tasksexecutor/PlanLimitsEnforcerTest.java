/*
 * Checks that the plan limits let merge, alternate mix, split by size and split by outline level
 * run with an empty license. A rotate task fails with the invalid-license message whether the
 * license has no key, a key alone, or a key with a token.
 */
package org.pelvavex.tasksexecutor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.junit.jupiter.api.Test;
import org.pelvavex.tasksexecutor.exception.UpgradeRequiredException;
import org.sejda.model.parameter.AlternateMixMultipleInputParameters;
import org.sejda.model.parameter.MergeParameters;
import org.sejda.model.parameter.RotateParameters;
import org.sejda.model.parameter.SplitByOutlineLevelParameters;
import org.sejda.model.parameter.SplitBySizeParameters;
import org.sejda.model.parameter.base.TaskParameters;

class PlanLimitsEnforcerTest {
    private final ObjectMapper mapper = new ObjectMapper();
    private final PlanLimitsEnforcer limits = new PlanLimitsEnforcer(mapper);

    @Test
    void freeTasksRunWithoutLicenseOthersNeedAValidToken() throws Exception {
        JsonNode noKey = mapper.readTree("{}");
        List<TaskParameters> free = List.of(new MergeParameters(), new AlternateMixMultipleInputParameters(),
                new SplitBySizeParameters(10), new SplitByOutlineLevelParameters(1));
        for (TaskParameters params : free) {
            // Passing means no exception is thrown. Any exception fails the test.
            limits.assertCanExecute(params, noKey);
        }
        // The three license shapes are no key, a key without a token, and a key whose token is not
        // accepted. All three must give the same message.
        for (String license : List.of("{}", "{\"key\":\"ABC\"}", "{\"key\":\"ABC\",\"token\":\"AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\"}")) {
            UpgradeRequiredException e = assertThrows(UpgradeRequiredException.class,
                    () -> limits.assertCanExecute(new RotateParameters(), mapper.readTree(license)));
            assertEquals("Your license key seems to be invalid", e.getMessage());
        }
    }
}
