/*
 * Passes supplier registration calls straight through to one CadastrarFornecedorDAO held per
 * service instance. cadastrar and alterar each run validacaoCadastro before writing, so a failing
 * validation throws and nothing is written. idFornecedorAlterar is handed to the validation in
 * both paths, and alterar also uses it as the row to change.
 */
package cadastro.fornecedor.service;

import cadastro.clientepf.model.FornecedorObjeto;
import cadastro.fornecedor.dao.CadastrarFornecedorDAO;

import java.util.List;

public class CadastrarFornecedorService {
    CadastrarFornecedorDAO dao = new CadastrarFornecedorDAO();

    public String carregarUfPadrao() throws Exception {
        return dao.carregarUfPadrao();
    }

    public List<String> carregarMunicipio(String uf) throws Exception {
        return dao.carregarMunicipio(uf);
    }

    public void validacaoCadastro(FornecedorObjeto forn, int idFornecedorAlterar) throws Exception {
        dao.validacaoCadastro(forn, idFornecedorAlterar);
    }

    public void cadastrar(FornecedorObjeto forn, int idFornecedorAlterar) throws Exception {
        dao.validacaoCadastro(forn, idFornecedorAlterar);
        dao.cadastrar(forn);
    }

    public void alterar(FornecedorObjeto forn, int idFornecedorAlterar) throws Exception {
        dao.validacaoCadastro(forn, idFornecedorAlterar);
        dao.alterar(forn, idFornecedorAlterar);
    }

    public void alterarStatus(int idFornecedor, int status) throws Exception {
        dao.alterarStatus(idFornecedor, status);
    }

    public FornecedorObjeto buscarPorId(int idFornecedor) throws Exception {
        return dao.buscarPorId(idFornecedor);
    }

}
