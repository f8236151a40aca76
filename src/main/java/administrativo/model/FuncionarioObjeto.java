/*
 * A Lombok bean for one employee record with no logic. Ints default to 0 and the remaining fields
 * to null until set. FuncionarioService fills new records with their defaults.
 */
package administrativo.model;

import java.math.BigDecimal;
import java.sql.Date;

import lombok.Getter;
import lombok.Setter;

/**
 * Linha de tbl_funcionario como FuncionarioDao a lê e grava. permissao é a sequência de flags
 * '0'/'1' da tela de restrições; status 1 libera o acesso ao sistema e vendedor 1 marca vendedor.
 */
@Getter
@Setter
public class FuncionarioObjeto {
    private int id;
    private String nome;
    private String codigoBarra;
    private Date dataNasc;
    private String cpf;
    private String endereco;
    private String bairro;
    private String cidade;
    private String cep;
    private String uf;
    private String tel1;
    /**
     * New forms start with "----" here and in op2, set by FuncionarioService.retornarObjPadrao.
     */
    private String op1;
    private String tel2;
    private String op2;
    private String email;
    private String cargo;
    private String login;
    private String senha;
    /**
     * For new records this is either three hundred '1' flags or the stored default from
     * inf_versao.
     */
    private String permissao;
    private int vendedor;
    private int status;
    private BigDecimal fixaAcresc;
    private BigDecimal desconto;
}
