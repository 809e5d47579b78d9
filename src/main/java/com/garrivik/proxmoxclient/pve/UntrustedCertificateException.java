/*
 * A CertificateException that carries a certificate chain in a public field and sets no message.
 */
package com.garrivik.proxmoxclient.pve;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class UntrustedCertificateException extends CertificateException {
    public X509Certificate[] Certificates;
    public UntrustedCertificateException(X509Certificate[] certificates)
    {
        Certificates = certificates;
    }
}
