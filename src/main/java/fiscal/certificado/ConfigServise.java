/*
 * Builds in-memory PKCS#11 provider configuration text for several card readers and tokens. Each
 * public pair of methods differs only in the name and library path it passes to config, and the
 * no-argument form delegates with a null slot. The stream returned holds UTF-8 text with one "key
 * = value" line per setting.
 */
package fiscal.certificado;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * Configuracao PKCS#11 (provedor SunPKCS11) de cada leitora ou token de certificado A3: nome,
 * biblioteca do fabricante no Windows e, quando dado, o slot.
 */
public final class ConfigServise {

    private ConfigServise() {
    }

    public static InputStream leitorSCR3310() throws UnsupportedEncodingException {
        // A null slot makes config leave the slot line out entirely.
        return leitorSCR3310(null);
    }

    public static InputStream leitorSCR3310(String slot) throws UnsupportedEncodingException {
        return config("SafeSign", "C:/Windows/System32/aetpkss1.dll", slot);
    }

    public static InputStream tokenAladdin() throws UnsupportedEncodingException {
        return tokenAladdin(null);
    }

    public static InputStream tokenAladdin(String slot) throws UnsupportedEncodingException {
        return config("eToken", "C:/Windows/System32/eTPKCS11.dll", slot);
    }

    public static InputStream leitorGemPC_Perto() throws UnsupportedEncodingException {
        return leitorGemPC_Perto(null);
    }

    public static InputStream leitorGemPC_Perto(String slot) throws UnsupportedEncodingException {
        return config("GemPC", "C:/Windows/System32/gclib.dll", slot);
    }

    public static InputStream leitor_Certisign() throws UnsupportedEncodingException {
        return leitor_Certisign(null);
    }

    public static InputStream leitor_Certisign(String slot) throws UnsupportedEncodingException {
        return config("Certisign", "C:/Windows/System32/ngp11v211.dll", slot);
    }

    public static InputStream leitor_ErFacil() throws UnsupportedEncodingException {
        return leitor_ErFacil(null);
    }

    public static InputStream leitor_ErFacil(String slot) throws UnsupportedEncodingException {
        return config("ArFacil", "C:/Windows/System32/WDPKCS.dll", slot);
    }

    private static InputStream config(String nome, String biblioteca, String slot) throws UnsupportedEncodingException {
        // Example: config("X", "C:/lib.dll", "2") gives "name = X\nlibrary = C:/lib.dll\nslot =
        // 2\n". With slot null the text ends after the library line.
        String texto = "name = " + nome + "\nlibrary = " + biblioteca + "\n" + (slot == null ? "" : "slot = " + slot + "\n");
        // Java always supports "UTF-8", so the declared UnsupportedEncodingException is never
        // thrown here.
        return new ByteArrayInputStream(texto.getBytes("UTF-8"));
    }
}
