/*
 * Sits between the PJ client form and ClientePjDAO, validating required fields and CNPJ before
 * handing persistence, status changes, record loading and municipality loading to the DAO. It also
 * turns a typed credit-limit string into a BigDecimal.
 */
package cadastro.clientepj.service;

import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.Validacao;

import cadastro.clientepf.model.ClientePJObjeto;
import cadastro.clientepj.dao.ClientePjDAO;

import java.math.BigDecimal;

import javafx.scene.control.ComboBox;

public class ClientePjService {
    
    ClientePjDAO dao = new ClientePjDAO();
    
    public void statusCliForPJ(int status, int id) throws Exception {
        dao.statusCliForPJ(status, id);
    }
	
    /**
     * Checks run in order and stop at the first failure, whose message is carried by a plain
     * Exception.
     */
    public void validacao(ClientePJObjeto cliente) throws Exception {
        //validando campos obrigatórios
        if(cliente.getRazaoSocial() == null || cliente.getRazaoSocial().isBlank()) {
            throw new Exception("O campo RAZÃO SOCIAL é obrigatório.");
        }
        if(cliente.getFantasia() == null || cliente.getFantasia().isBlank()){
            throw new Exception("O campo FANTASIA é obrigatório.");
        }
        // A null or blank CNPJ passes with no check at all, so dao.validacao runs only when a CNPJ
        // is present and passes Validacao.isCNPJValido.
        if(cliente.getCnpj() == null || cliente.getCnpj().isBlank()){
        } else if (!Validacao.isCNPJValido(cliente.getCnpj())) {
            throw new Exception("ERRO: CNPJ inválido.");
        } else {
            dao.validacao(cliente);
        }
    }
    
    public void cadCliPJ(ClientePJObjeto cliente) throws Exception {
        dao.cadCliPJ(cliente);
    }
    
    public void altCliPJ(ClientePJObjeto cliente) throws Exception {
        dao.altCliPJ(cliente);
    }
    
    public ClientePJObjeto altCadastro(int id) throws Exception {
        return dao.altCadastro(id);
    }
    
    public void carregarMunicipio(String uf, ComboBox<String> municipio) throws Exception {
        dao.carregarMunicipio(uf, municipio);
    }

    /**
     * Normaliza o texto de limite de crédito.
     * Campos vazios, inválidos ou contendo apenas formatação assumem zero.
     */
    public static BigDecimal normalizarLimiteCredito(String texto) {
        if (texto == null || texto.isBlank()) {
            return BigDecimal.ZERO;
        }

        // The result of FabioUtil.tirarCifrao is checked again, because text holding only
        // formatting can come back blank.
        String valor = FabioUtil.tirarCifrao(texto);
        if (valor == null || valor.isBlank()) {
            return BigDecimal.ZERO;
        }

        try {
            // BigDecimal accepts only a dot as the decimal separator, so "1500.50" parses while
            // "1500,50" throws and gives zero.
            return new BigDecimal(valor);
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

}
