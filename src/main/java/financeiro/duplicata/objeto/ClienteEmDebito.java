/*
 * Lombok bean for one report line in which every field, amounts and dates included, is a
 * preformatted string. Nothing here parses, checks or totals the values, so callers format them
 * before setting.
 */
package financeiro.duplicata.objeto;

import lombok.Getter;
import lombok.Setter;

/**
 * Linha dos relatorios de clientes em debito e de duplicatas de todos os clientes. Os valores ja
 * vem formatados como texto.
 */
@Getter
@Setter
public class ClienteEmDebito {
    private String id;
    private String nome;
    private String cpf;
    private String duplicataAVencer;
    private String duplicataVencida;
    private String totalDebito;
    private String parcela;
    private String valor;
    private String vencimento;
    private String status;
    private String dataPg;
    private String valorPg;
    private String emissao;
}
