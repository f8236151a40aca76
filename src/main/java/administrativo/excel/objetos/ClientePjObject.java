/*
 * A plain Lombok bean with no logic for one legal-entity spreadsheet row, with every field a
 * nullable String.
 */
package administrativo.excel.objetos;

import lombok.Getter;
import lombok.Setter;

/**
 * Cliente pessoa jurídica lido da planilha (ImportaPjService) e gravado em tbl_clientepj (ImportaPjDAO).
 * O CNPJ fica em cpnj, nome que os chamadores usam. FornecedorObject tem os mesmos campos.
 */
@Getter
@Setter
public class ClientePjObject {
    private String razaoSocial;
    private String nomeFantasia;
    private String cpnj;
    private String inscricaoEstadual;
    private String rua;
    private String numero;
    private String complemento;
    private String bairro;
    private String cidade;
    private String uf;
    private String cep;
    private String telefone1;
    private String telefone2;
    private String email;
    /**
     * Lombok derives getObservação and setObservação from this name, accent included, so callers
     * must use that spelling.
     */
    private String observação;
}
