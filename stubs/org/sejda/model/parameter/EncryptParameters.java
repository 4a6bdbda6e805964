/*
 * Stand-in for the Sejda parameters class that the served sejda-model 4.3.14 lacks
 * (see README, stubs/): only the members this program calls.
 */
package org.sejda.model.parameter;

import java.util.HashSet;
import java.util.Set;

import org.sejda.model.parameter.base.MultiplePdfSourceMultipleOutputParameters;
import org.sejda.model.pdf.encryption.PdfAccessPermission;
import org.sejda.model.pdf.encryption.PdfEncryption;

/**
 * Parameters of a task encrypting PDF files with the given algorithm, passwords and permissions.
 */
public class EncryptParameters extends MultiplePdfSourceMultipleOutputParameters {

    private final PdfEncryption encryptionAlgorithm;
    private String userPassword = "";
    private String ownerPassword = "";
    private final Set<PdfAccessPermission> permissions = new HashSet<>();

    public EncryptParameters(PdfEncryption encryptionAlgorithm) {
        this.encryptionAlgorithm = encryptionAlgorithm;
    }

    public PdfEncryption getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public String getOwnerPassword() {
        return ownerPassword;
    }

    public Set<PdfAccessPermission> getPermissions() {
        return permissions;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public void setOwnerPassword(String ownerPassword) {
        this.ownerPassword = ownerPassword;
    }

    public void addPermission(PdfAccessPermission permission) {
        permissions.add(permission);
    }
}
