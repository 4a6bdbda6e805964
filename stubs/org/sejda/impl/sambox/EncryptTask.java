/*
 * Stand-in for a Sejda task that no registry serves (see README, stubs/), on sejda-sambox.
 */
package org.sejda.impl.sambox;

import java.io.File;

import org.sejda.impl.sambox.component.PDDocumentHandler;
import org.sejda.model.exception.TaskException;
import org.sejda.model.input.PdfSource;
import org.sejda.model.parameter.EncryptParameters;
import org.sejda.model.pdf.encryption.PdfAccessPermission;
import org.sejda.sambox.encryption.StandardSecurity;
import org.sejda.sambox.encryption.StandardSecurityEncryption;
import org.sejda.sambox.pdmodel.encryption.AccessPermission;

/**
 * Writes each input encrypted with the algorithm, passwords and permissions of the parameters.
 */
public class EncryptTask extends EachSourceTask<EncryptParameters> {

    @Override
    protected void write(PDDocumentHandler document, PdfSource<?> source, File tmpFile, EncryptParameters parameters)
            throws TaskException {
        // every permission that is not given is taken away
        int permissions = new AccessPermission().getPermissionBytes();
        for (PdfAccessPermission permission : PdfAccessPermission.values()) {
            if (!parameters.getPermissions().contains(permission)) {
                permissions &= ~permission.bits;
            }
        }
        prepare(document, parameters);
        document.savePDDocument(tmpFile,
                new StandardSecurity(parameters.getOwnerPassword(), parameters.getUserPassword(),
                        StandardSecurityEncryption.valueOf(parameters.getEncryptionAlgorithm().name()),
                        new AccessPermission(permissions), true),
                parameters.getOutput().getEncryptionAtRestPolicy());
    }
}
