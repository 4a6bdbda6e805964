/*
 * Builds encryption parameters from JSON. The algorithm goes to the constructor, and passwords and
 * permissions are read from the root. The PDF sources and output target are read last. An unknown
 * permission name stops the whole request with an error that names it.
 */
package org.pelvavex.tasksexecutor.parameter;

import static org.pelvavex.tasksexecutor.util.JsonUtils.enableCompression;
import static org.pelvavex.tasksexecutor.util.JsonUtils.enumOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.stringOption;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withMultiplePdfFileSources;
import static org.pelvavex.tasksexecutor.util.JsonUtils.withSingleOrMultipleTaskOutput;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.UUID;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.apache.commons.lang3.StringUtils;
import org.pelvavex.tasksexecutor.i18n.I18n;
import org.sejda.model.output.ExistingOutputPolicy;
import org.sejda.model.parameter.EncryptParameters;
import org.sejda.model.pdf.encryption.PdfAccessPermission;
import org.sejda.model.pdf.encryption.PdfEncryption;

/**
 * Convert Json to {@link EncryptParameters}
 * 
 */
public class EncryptTaskParametersProvider implements JsonToTaskParametersProvider {

    @Override
    public EncryptParameters provide(JsonNode root) {
        // No default is supplied here for "encryptionAlgorithm", so an absent value is left to
        // enumOption and the constructor.
        EncryptParameters parameters = new EncryptParameters(
                enumOption(root, "encryptionAlgorithm", PdfEncryption.class));
        parameters.setExistingOutputPolicy(
                enumOption(root, "existingOutputPolicy", ExistingOutputPolicy.class, ExistingOutputPolicy.RENAME));
        // An absent user password becomes the empty string.
        parameters.setUserPassword(stringOption(root, "userPassword", ""));
        // When no owner password is given, a random UUID is used, so each such request gets a
        // different owner password, and this method does not return it anywhere.
        parameters.setOwnerPassword(Optional.ofNullable(stringOption(root, "ownerPassword"))
                .orElseGet(() -> UUID.randomUUID().toString()));

        enableCompression(parameters);

        // Permissions are optional: an absent or non-array value adds none.
        Optional.ofNullable(root.get("permissions")).filter(JsonNode::isArray).map(p -> (ArrayNode) p)
                .ifPresent(permissions -> {
                    Stream<JsonNode> stream = StreamSupport
                            .stream(Spliterators.spliteratorUnknownSize(permissions.iterator(),
                                    Spliterator.DISTINCT | Spliterator.IMMUTABLE), false);
                    stream.map(JsonNode::asText).filter(StringUtils::isNotBlank).map(permission -> {
                        try {
                            // A name must match a constant exactly, case included.
                            return Enum.valueOf(PdfAccessPermission.class, permission);
                        } catch (IllegalArgumentException | NullPointerException e) {
                            // Wraps the failure in a plain RuntimeException whose localized
                            // message carries the unmatched name.
                            throw new RuntimeException(
                                    String.format(I18n.localize("Unknown value %s for permission"), permission), e);
                        }
                    }).forEach(parameters::addPermission);
                });
        parameters.setOutputPrefix(stringOption(root, "outputFilenamePattern", "encrypted_"));

        withMultiplePdfFileSources(root, parameters);
        withSingleOrMultipleTaskOutput(root, parameters);

        return parameters;
    }

    @Override
    public ParameterProviderType type() {
        return ParameterProviderType.ENCRYPT;
    }
}
