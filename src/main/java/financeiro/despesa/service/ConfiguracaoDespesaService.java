/*
 * Manages expense groups, subgroups, expense descriptions and a rule configuration by checking
 * input and then delegating to two DAOs held in final fields. Listing and loading methods pass
 * straight through to ConfiguracaoDespesaDAO. Write methods first reject a missing selection or
 * id, then clean the name with valorSeguro and normalizarObrigatorio before the DAO call. Every
 * validation failure is an IllegalArgumentException carrying the user-facing message, and it is
 * thrown before the DAO is touched.
 */
package financeiro.despesa.service;

import financeiro.despesa.dao.ConfiguracaoDespesaDAO;
import financeiro.despesa.dao.FuncaoRegraDespesa;
import financeiro.despesa.model.DescricaoDespesaItem;
import financeiro.despesa.model.GrupoDespesaItem;
import financeiro.despesa.model.SubGrupoDespesaItem;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Casos de uso da configuração de despesas.
 *
 * <h2>Validações</h2>
 * Toda despesa cadastrada precisa de um subgrupo selecionado, e o nome salvo
 * para grupos, subgrupos e despesas é normalizado em maiúsculas, tendo de
 * possuir ao menos dois caracteres úteis.
 */
public class ConfiguracaoDespesaService {

    private final ConfiguracaoDespesaDAO dao = new ConfiguracaoDespesaDAO();
    private final FuncaoRegraDespesa regraDao = new FuncaoRegraDespesa();

    public List<GrupoDespesaItem> listarGrupos() {
        return dao.listarGrupos();
    }

    public void cadastrarGrupo(String nome) throws SQLException {
        dao.inserirGrupo(normalizarObrigatorio(nome, "Informe o grupo despesa."));
    }

    public void alterarGrupo(GrupoDespesaItem grupo, String nome) throws SQLException {
        validarSelecionado(grupo, "Selecione um grupo.");
        dao.atualizarGrupo(grupo.getId(), normalizarObrigatorio(nome, "Informe o grupo despesa."));
    }

    public void deletarGrupo(GrupoDespesaItem grupo) throws SQLException {
        validarSelecionado(grupo, "Selecione um grupo.");
        dao.deletarGrupo(grupo.getId());
    }

    public List<SubGrupoDespesaItem> listarSubGrupos() {
        return dao.listarSubGrupos();
    }

    public LinkedHashMap<String, Integer> carregarGrupoDespesa() {
        return dao.carregarGrupoDespesa();
    }

    public LinkedHashMap<String, Integer> carregarSubGrupoPorGrupo(int idGrupo) {
        return dao.carregarSubGrupoPorGrupo(idGrupo);
    }

    public void salvarSubGrupo(int idSubGrupo, String subGrupo, int idGrupo) throws SQLException {
        String nome = normalizarObrigatorio(subGrupo, "Informe o subgrupo.");
        // A non-positive idGrupo falls back to group id 1, so salvarSubGrupo(0, "x1", -3) inserts
        // "X1" under group 1.
        int grupo = idGrupo > 0 ? idGrupo : 1;
        // Only idSubGrupo 0 means insert; any other value, negative ones included, goes to
        // atualizarSubGrupo.
        if (idSubGrupo == 0) {
            dao.inserirSubGrupo(nome, grupo);
            return;
        }
        dao.atualizarSubGrupo(idSubGrupo, nome, grupo);
    }

    public void deletarSubGrupo(SubGrupoDespesaItem subGrupo) throws SQLException {
        validarSelecionado(subGrupo, "Selecione um subgrupo.");
        dao.deletarSubGrupo(subGrupo.getIdSubGrupo());
    }

    public List<DescricaoDespesaItem> listarDespesas(int idSubGrupo) {
        return dao.listarDespesas(idSubGrupo);
    }

    public void cadastrarDespesa(Integer idSubGrupo, String descricao) throws SQLException {
        // The subgroup check runs before the name check, so an empty form reports the missing
        // subgroup first.
        validarSubGrupo(idSubGrupo);
        dao.inserirDespesa(idSubGrupo, normalizarObrigatorio(descricao, "Informe a despesa."));
    }

    public void alterarDespesa(DescricaoDespesaItem despesa, String descricao) throws SQLException {
        validarSelecionado(despesa, "Selecione uma despesa.");
        dao.atualizarDespesa(despesa.getId(), normalizarObrigatorio(descricao, "Informe a despesa."));
    }

    public void deletarDespesa(DescricaoDespesaItem despesa) throws SQLException {
        validarSelecionado(despesa, "Selecione uma despesa.");
        dao.deletarDespesa(despesa.getId());
    }

    public FuncaoRegraDespesa.ConfiguracaoRegraDespesa retornarRegra() {
        return regraDao.retornarConfiguracao();
    }

    /**
     * The group name is resolved first because the subgroup lookup is scoped by that group id.
     * Null names reach both lookups as empty strings, not null.
     */
    public void salvarRegra(int regra, String grupo, String subGrupo) throws SQLException {
        int idGrupo = regraDao.retornarIdGrupo(valorSeguro(grupo));
        int idSubGrupo = regraDao.retornarIdSubGrupo(valorSeguro(subGrupo), idGrupo);
        regraDao.salvarConfiguracao(regra, idGrupo, idSubGrupo);
    }

    private void validarSubGrupo(Integer idSubGrupo) {
        // Rejects null as well as zero and negative ids, so the unboxing in inserirDespesa never
        // sees null.
        if (idSubGrupo == null || idSubGrupo <= 0) {
            throw new IllegalArgumentException("Nao ha subgrupo selecionado");
        }
    }

    private void validarSelecionado(Object item, String mensagem) {
        if (item == null) {
            throw new IllegalArgumentException(mensagem);
        }
    }

    /**
     * Trims, uppercases and requires at least two characters: " ab " becomes "AB" and passes, " a
     * " becomes "A" and fails, and null becomes "" and fails.
     */
    private String normalizarObrigatorio(String valor, String mensagem) {
        String texto = valorSeguro(valor).toUpperCase();
        if (texto.length() <= 1) {
            throw new IllegalArgumentException(mensagem);
        }
        return texto;
    }

    private String valorSeguro(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
