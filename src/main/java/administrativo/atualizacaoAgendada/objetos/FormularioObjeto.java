/*
 * A plain Lombok bean with no validation; its field names are the JSON keys, and segmento and tipo
 * are ints that default to 0 when unset.
 */
package administrativo.atualizacaoAgendada.objetos;

import lombok.Getter;
import lombok.Setter;

/**
 * Formulário de ativação enviado ao CRM (FormularioEndpoint) e guardado como JSON em formulario.txt
 * quando o envio falha.
 */
@Getter
@Setter
public class FormularioObjeto {
    private String nome;
    private String cnpj;
    private String email;
    private String telefone;
    private String uf;
    private String idsistema;
    private String senha;
    private int segmento;
    private int tipo;
}
