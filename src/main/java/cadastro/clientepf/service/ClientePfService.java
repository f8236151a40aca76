/*
 * Checks natural-person client data and forwards reads and writes to one ClientePfDAO. cadCliPF
 * and altCliPF do no checks of their own, so validacao is a separate step, and
 * normalizarLimiteCredito turns credit-limit text into a BigDecimal.
 */
package cadastro.clientepf.service;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;

import cadastro.clientepf.dao.ClientePfDAO;
import cadastro.clientepf.model.ClientePF;
import cadastro.clientepf.model.IEClientePF;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.List;

import javafx.scene.control.ComboBox;

public class ClientePfService {
    ClientePfDAO dao = new ClientePfDAO();

    public void altCliPF(ClientePF cliente, List<IEClientePF> listaIE) throws Exception {
        this.dao.altCliPF(cliente, listaIE);
    }

    public void statusCliPF(int status, int id) throws Exception {
        this.dao.statusCliPF(status, id);
    }



     /**
      * The name must be non-blank; the CPF check and the DAO's validacao run only when a CPF is
      * present, so a null CPF passes with just the name check.
      */
     public void validacao(ClientePF cliente) throws Exception {
        String nome = cliente.getNome();
        if(nome == null || nome.trim().isEmpty()) {
            throw new Exception("O campo NOME é obrigatório.");
        } else {
            if (cliente.getCpf() != null) {
                boolean cpfValido = Validacao.isCPFValido(cliente.getCpf());
                if (!cpfValido) {
                    throw new Exception("Número do CPF inválido.");
                } else {
                    this.dao.validacao(cliente);
                }
            }
        }
    }

    public void carregarMunicipio(String uf, ComboBox<String> municipio) throws Exception {
        this.dao.carregarMunicipio(uf, municipio);
    }

    public List<IEClientePF> dadosIE(int idCliente) throws SQLException {
        return this.dao.dadosIE(idCliente);
    }

    public ClientePF consultarClientePeloID(int idCliente) throws SQLException {
        return this.dao.consultarClientePeloID(idCliente);
    }

    public void cadCliPF(ClientePF cliente, int funcionarioid, List<IEClientePF> listaIE) throws Exception {
        this.dao.cadCliPF(cliente, funcionarioid, listaIE);
    }

    /**
     * Never throws on bad input: null, blank, text left blank by FabioUtil.tirarCifrao, or text
     * BigDecimal cannot parse all give zero, so "abc" yields 0 while "12.50" yields 12.50.
     */
    public static BigDecimal normalizarLimiteCredito(String texto) {
        if (texto == null || texto.isBlank()) return BigDecimal.ZERO;
        texto = FabioUtil.tirarCifrao(texto);
        if (texto == null || texto.isBlank()) return BigDecimal.ZERO;
        try {
            return new BigDecimal(texto);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }


}
