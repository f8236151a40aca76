/*
 * Holds the name and document of an authorized accountant.
 */
package core.administrativo.model;

import java.util.Objects;

/** Identificação do contador autorizado. */
public final class ContadorAutorizadoXml {
    private final String nome;
    private final String documento;

    public ContadorAutorizadoXml(String nome, String documento) {
        // Null becomes the empty string, so the getters never return null.
        this.nome = Objects.requireNonNullElse(nome, "");
        this.documento = Objects.requireNonNullElse(documento, "");
    }

    public String getNome() { return nome; }
    public String getDocumento() { return documento; }
}
