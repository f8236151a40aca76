/*
 * Sits between the employee screens and FuncionarioDao. Most methods forward directly to the DAO,
 * which was built around the screen's table list. Beyond forwarding, it supplies new-record
 * defaults from inf_versao (permission flags and seller), the blank form with the company UF, date
 * conversion between dd/MM/yyyy text and java.sql.Date, random 13-digit card codes, and permission
 * checks read from Permissao.
 */
package administrativo.funcionario.service;

import administrativo.dadosempresa.dao.DadosDaEmpresaDao;
import administrativo.funcionario.dao.FuncionarioDao;
import administrativo.model.FuncionarioObjeto;
import administrativo.model.InfVersaoObjeto;

import core.administrativo.model.DadosDaEmpresaObjeto;
import core.permissao.Permissao;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import javafx.collections.ObservableList;

/**
 * Regras das telas de funcionário (lista, cadastro e restrições) sobre FuncionarioDao. A lista
 * recebida é a mesma que a tabela mostra e que carregarFuncionarios recarrega.
 */
public class FuncionarioService {

    /** Registro de inf_versao com as permissões padrão de novos cadastros (informacao), o vendedor (versao) e o desconto (obs). */
    public static final int ID_PADRAO_NOVO_CADASTRO = 54862;
    /**
     * Three hundred '1' flags, every restriction flag switched on.
     */
    private static final String PERMISSAO_PADRAO = "1".repeat(300);

    private final FuncionarioDao dao;
    /**
     * One SecureRandom is reused by every gerarCodBarra call on this service.
     */
    private final SecureRandom aleatorio = new SecureRandom();

    /**
     * The DAO writes loaded rows into the list passed here, so the screen table updates without
     * copying.
     */
    public FuncionarioService(ObservableList<FuncionarioObjeto> lista) {
        this.dao = new FuncionarioDao(lista);
    }

    public ObservableList<FuncionarioObjeto> carregarFuncionarios() {
        return dao.carregarFuncionarios();
    }

    public FuncionarioObjeto retornarFuncionarioPorId(int id) {
        return dao.retornarFuncionarioPorId(id);
    }

    public boolean insertFuncionario(FuncionarioObjeto objeto) {
        return dao.insertFuncionario(objeto);
    }

    public boolean updateFuncionario(FuncionarioObjeto objeto) {
        return dao.updateFuncionario(objeto);
    }

    public void updateFuncionarioPoucosColunas(FuncionarioObjeto objeto) {
        dao.updateFuncionarioPoucosColunas(objeto);
    }

    public void desativarFuncionario(int id) {
        dao.desativarFuncionario(id);
    }

    public void updateCodBarra(String codBarra, int id) {
        dao.updateCodBarra(codBarra, id);
    }

    public void updateValoresDuplicata(BigDecimal multa, BigDecimal juros) {
        dao.updateValoresDuplicata(multa, juros);
    }

    public DadosDaEmpresaObjeto retornarDadosEmpresa() {
        return dao.retornarDadosEmpresa();
    }

    public boolean existeVersao(int idVersao) {
        return dao.existeVersao(idVersao);
    }

    public InfVersaoObjeto retornarInfVersaoPorId(int idVersao) {
        return dao.retornarInfVersaoPorId(idVersao);
    }

    public void insertInfVersao(InfVersaoObjeto objeto) {
        dao.insertInfVersao(objeto);
    }

    public void insertInfVersao(String informacao) {
        dao.insertInfVersao(informacao);
    }

    public void updateInfVersao(InfVersaoObjeto objeto) {
        dao.updateInfVersao(objeto);
    }

    public void updateInformacaoInfVersao(String informacao) {
        dao.updateInformacaoInfVersao(informacao);
    }

    public void salvarMetodoMargem(int indice) {
        dao.salvarMetodoMargem(indice);
    }

    /** 1 = margem sobre o preço de venda, 0 (padrão, também sem registro) = sobre o custo. */
    public int carregarMetodoMargem() {
        InfVersaoObjeto obj = dao.retornarInfVersaoPorId(FuncionarioDao.ID_METODO_MARGEM);
        // A missing record gives 0, so margin on cost is the default without any setup.
        return obj != null ? obj.getVersao() : 0;
    }

    /**
     * Dá ao novo cadastro as permissões e o vendedor padrão do registro 54862; sem o registro,
     * todas as permissões e vendedor, como a tela de restrições o semeia.
     */
    public FuncionarioObjeto aplicarPadraoNovoCadastro(FuncionarioObjeto objeto) {
        InfVersaoObjeto padrao = dao.retornarInfVersaoPorId(ID_PADRAO_NOVO_CADASTRO);
        if (padrao == null) {
            objeto.setPermissao(PERMISSAO_PADRAO);
            objeto.setVendedor(1);
        } else {
            // A record whose informacao is null still supplies its versao as the seller flag, but
            // the permissions fall back to all ones.
            objeto.setPermissao(padrao.getInformacao() != null ? padrao.getInformacao() : PERMISSAO_PADRAO);
            objeto.setVendedor(padrao.getVersao());
        }
        return objeto;
    }

    /** Formulário de novo cadastro: UF da empresa e operadoras em branco. */
    public FuncionarioObjeto retornarObjPadrao() {
        FuncionarioObjeto objeto = new FuncionarioObjeto();
        // This uses its own DadosDaEmpresaDao rather than FuncionarioDao, so only the UF is read
        // here.
        objeto.setUf(new DadosDaEmpresaDao().carregarUF());
        objeto.setOp1("----");
        objeto.setOp2("----");
        return objeto;
    }

    /** Converte dd/MM/yyyy da tela; vazio ou inválido dá null. */
    public Date formatoParaDataSql(String data) {
        // Spaces, slashes and underscores are stripped before the emptiness test, so an untouched
        // masked field such as "__/__/____" counts as empty and gives null instead of failing to
        // parse.
        if (data == null || data.replaceAll("[\\s/_]", "").isEmpty()) {
            return null;
        }
        try {
            SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy");
            // Strict parsing rejects dates such as "30/02/2000" instead of shifting them into
            // March.
            formato.setLenient(false);
            return new Date(formato.parse(data.trim()).getTime());
        } catch (ParseException e) {
            return null;
        }
    }

    public String formatoParaTela(Date data) {
        // This is the inverse of formatoParaDataSql: 1990-03-05 becomes "05/03/1990", and null
        // becomes an empty string for the text field.
        return data == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(data);
    }

    /** Novo código do cartão de acesso (13 dígitos); gravá-lo revoga o cartão anterior. */
    public String gerarCodBarra() {
        StringBuilder codigo = new StringBuilder();
        // The first digit is drawn from 1 to 9 and twelve more from 0 to 9, so the code is always
        // 13 characters and never starts with zero.
        codigo.append(1 + aleatorio.nextInt(9));
        for (int i = 1; i < 13; i++) {
            codigo.append(aleatorio.nextInt(10));
        }
        return codigo.toString();
    }

    public boolean isPermCadastrarFunc() {
        return Permissao.isPermCadastrarFunc();
    }

    public boolean isPermEditarFunc() {
        return Permissao.isPermEditarFunc();
    }

    public boolean isPermGerarCartaoFunc() {
        return Permissao.isPermGerarCartaoFunc();
    }

    public boolean isPermAcessoRestAcesso() {
        return Permissao.isPermAcessoRestAcesso();
    }

    /** Só o administrador define as permissões padrão de novos cadastros. */
    public boolean permPadraoNovoCadastro() {
        return Permissao.isPermAdminstrador();
    }
}
