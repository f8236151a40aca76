/*
 * Holds a certificate file's bytes, its password, the loaded KeyStore and the alias of the entry
 * to read.
 */
package fiscal.certificado;

import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Date;

public class Certificado {
    
       private byte[] arquivo;
    private char[] senha;
    private KeyStore ks;
    private String alias;

    public byte[] getArquivo() {
        return arquivo;
    }

    public void setArquivo(byte[] arquivo) {
        this.arquivo = arquivo;
    }

    public char[] getSenha() {
        return senha;
    }

    public void setSenha(char[] senha) {
        this.senha = senha;
    }

    public KeyStore getKs() {
        return ks;
    }

    public void setKs(KeyStore ks) {
        this.ks = ks;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }
    
    /**
     * Returns the expiry date of the certificate stored in ks under alias, or null on any failure,
     * such as ks not set, an uninitialized keystore or no certificate under that alias.
     */
    public Date validade() {
        try {
            Certificate c = ks.getCertificate(alias);
            X509Certificate cert = (X509Certificate)c;
            return cert.getNotAfter();
        } catch (Exception e) {
            return null;
        }
    }
    
    
    
}
