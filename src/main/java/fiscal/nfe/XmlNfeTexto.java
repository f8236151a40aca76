/*
 * Holds static text helpers for NF-e layout limits; the private constructor keeps the class from
 * being instantiated.
 */
package fiscal.nfe;

/**
 * Ajustes de texto aos limites do leiaute da NF-e.
 */
public final class XmlNfeTexto {

    private static final int TAMANHO_XNOME = 60;

    private XmlNfeTexto() {
    }

    /** xNome tem no maximo 60 caracteres; o texto e aparado e cortado nesse limite. */
    public static String limitarXNome(String nome) {
        if (nome == null) {
            return null;
        }
        String texto = nome.trim();
        // The second trim removes spaces exposed by the cut, so the result can be shorter than 60:
        // if index 59 is a space, the result has 59 characters.
        return texto.length() > TAMANHO_XNOME ? texto.substring(0, TAMANHO_XNOME).trim() : texto;
    }
}
