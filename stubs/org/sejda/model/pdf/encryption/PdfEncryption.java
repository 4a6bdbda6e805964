/*
 * Stand-in for the Sejda model enum that the served sejda-model 4.3.14 lacks: the encryption
 * algorithms SAMBox writes (org.sejda.sambox.encryption.StandardSecurityEncryption).
 */
package org.sejda.model.pdf.encryption;

public enum PdfEncryption {
    ARC4_128, AES_128, AES_256;
}
