/*
 * Wraps raw encoded certificate bytes so that chains can be stored and compared byte for byte.
 */
package com.garrivik.proxmoxclient.pve;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

public class TrustedCertificate {
    public byte[] CertBytes;

    public TrustedCertificate(byte[] certbytes)
    {
        CertBytes = certbytes;
    }

    /**
     * Encodes each certificate in chain order; an encoding failure surfaces as
     * CertificateException.
     */
    public static TrustedCertificate[] fromX509Chain(X509Certificate[] certificates) throws CertificateException {
        TrustedCertificate[] trustedCertificates = new TrustedCertificate[certificates.length];
        for(int i = 0; i< certificates.length; i++)
        {
            trustedCertificates[i] = new TrustedCertificate(certificates[i].getEncoded());
        }
        return trustedCertificates;
    }

    /**
     * Counts every matching chain/trusted pair and needs at least one match per chain entry; if
     * either array is empty the result is false. Example: a chain of 2 with both stored gives 2 ≥
     * 2, so true.
     */
    public static boolean isChainTrusted(TrustedCertificate[] trustedCertificates, TrustedCertificate[] certificates)
    {
        int equals = 0;
        for(TrustedCertificate certificate : certificates)
        {
            for(TrustedCertificate trustedCertificate : trustedCertificates)
            {
                if(Arrays.equals(certificate.CertBytes, trustedCertificate.CertBytes))
                {
                    equals++;
                }
            }
        }
        return (equals >= certificates.length && trustedCertificates.length > 0 && certificates.length > 0);
    }
}
