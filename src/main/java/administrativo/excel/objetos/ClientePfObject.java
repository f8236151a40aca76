/*
 * A Lombok bean for one spreadsheet row of a natural person. Its only logic is turning the birth
 * date text into a java.sql.Date.
 */
package administrativo.excel.objetos;

import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import lombok.Getter;
import lombok.Setter;

/**
 * Cliente pessoa física lido da planilha (ImportaService) e gravado em tbl_clientepf
 * (ImportaPfDAO). O nascimento chega como texto dd/MM/yyyy; vazio ou inválido fica null.
 */
@Getter
@Setter
public class ClientePfObject {
    private String nome;
    private String cpf;
    private Date nascimento;
    private String sexo;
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
    private String observacao;

    /**
     * Lombok does not generate a setter when a method with this name already exists, so this
     * String version is the only way to set nascimento. The field is cleared first, so a blank or
     * bad value never leaves an earlier date behind. Because lenient parsing is off, "31/02/1990"
     * throws and gives null instead of rolling over into March, while " 05/03/1990 " is trimmed
     * and parsed.
     */
    public void setNascimento(String data) {
        nascimento = null;
        if (data == null || data.isBlank()) {
            return;
        }
        try {
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
            formato.setLenient(false);
            nascimento = new Date(formato.parse(data.trim()).getTime());
        } catch (ParseException e) {
            nascimento = null;
        }
    }
}
