/*
 * Validates CFOP group edits and passes them to a DAO for loading and saving. The Campo enum ties
 * each code column to its required first digit, its label for error messages and the CfopGrupo
 * property that holds it, so checks can loop over columns generically. editar checks one value
 * before writing it into the row. salvar runs validar over the whole list before the DAO sees it.
 * salvarMapeamentoPendente stores a single note-to-entry pair after its own checks. Every rule
 * failure is an IllegalArgumentException whose message is meant for the user.
 */
package cadastro.cfop.service;

import cadastro.cfop.dao.CfopConfiguracaoDAO;
import cadastro.cfop.model.CfopGrupo;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

import javafx.beans.property.StringProperty;

public class CfopConfiguracaoService {
    private final CfopConfiguracaoDAO dao;

    /**
     * toString returns the label, so any control that renders items through toString shows the
     * text instead of the constant name.
     */
    public enum SituacaoFiltro {
        TODOS("Todos"), HABILITADOS("Habilitados"), DESABILITADOS("Desabilitados");
        private final String descricao;
        SituacaoFiltro(String descricao) { this.descricao = descricao; }
        @Override public String toString() { return descricao; }
    }

    /**
     * prefixo is the digit a non-empty code must start with. Return columns reuse the digits of
     * their normal counterparts, so DEV5 and CFOP5 both demand '5'.
     */
    public enum Campo {
        CFOP5("CFOP da nota do fornecedor dentro do estado", '5', CfopGrupo::cfop5Property), CFOP1("CFOP de entrada do varejista dentro do estado", '1', CfopGrupo::cfop1Property),
        CFOP6("CFOP da nota do fornecedor fora do estado", '6', CfopGrupo::cfop6Property), CFOP2("CFOP de entrada do varejista fora do estado", '2', CfopGrupo::cfop2Property),
        CFOP7("CFOP da nota do fornecedor para o exterior", '7', CfopGrupo::cfop7Property), CFOP3("CFOP de entrada do varejista vindo do exterior", '3', CfopGrupo::cfop3Property),
        DEV5("CFOP da nota de devolução dentro do estado", '5', CfopGrupo::dev5Property), DEV1("CFOP de entrada da devolução dentro do estado", '1', CfopGrupo::dev1Property),
        DEV6("CFOP da nota de devolução fora do estado", '6', CfopGrupo::dev6Property), DEV2("CFOP de entrada da devolução fora do estado", '2', CfopGrupo::dev2Property),
        DEV7("CFOP da nota de devolução para o exterior", '7', CfopGrupo::dev7Property), DEV3("CFOP de entrada da devolução do exterior", '3', CfopGrupo::dev3Property);
        private final String descricao; private final char prefixo; private final Function<CfopGrupo, StringProperty> propriedade;
        Campo(String descricao, char prefixo, Function<CfopGrupo, StringProperty> propriedade) { this.descricao = descricao; this.prefixo = prefixo; this.propriedade = propriedade; }
        public StringProperty propriedade(CfopGrupo item) { return propriedade.apply(item); }
    }

    public CfopConfiguracaoService() { this(new CfopConfiguracaoDAO()); }
    /**
     * Package-private so a DAO can be supplied directly; the public constructor creates its own.
     */
    CfopConfiguracaoService(CfopConfiguracaoDAO dao) { this.dao = dao; }

    public List<CfopGrupo> listarParaEdicao() throws SQLException { return dao.listar(); }

    /**
     * The value is trimmed and checked before it is set, so a rejected value leaves the property
     * unchanged. An empty value passes and clears the field. For CFOP6, " 6102 " is stored as
     * "6102", while "5102" throws.
     */
    public void editar(CfopGrupo item, Campo campo, String valor) {
        String normalizado = normalizar(valor);
        validarCodigo(campo, normalizado);
        campo.propriedade.apply(item).set(normalizado);
    }

    /**
     * Only trimmed. The operation text has no format rule.
     */
    public void editarTratamento(CfopGrupo item, String valor) { item.operacaoProperty().set(normalizar(valor)); }

    /**
     * validar throws before dao.salvar is reached, so a list that breaks any rule is never handed
     * to the DAO.
     */
    public void salvar(List<CfopGrupo> itens) throws SQLException {
        validar(itens);
        dao.salvar(itens);
    }

    /**
     * The first digit of the note code picks the column, and only 5, 6 or 7 are accepted, so
     * return columns are never chosen here. For "6102", the note column is CFOP6, the expected
     * entry column is CFOP2, and campoEntrada must be CFOP2.
     */
    public void salvarMapeamentoPendente(List<CfopGrupo> itens, CfopGrupo item, String cfopNota,
                                         Campo campoEntrada) throws SQLException {
        String nota = normalizar(cfopNota);
        Campo campoNota = switch (nota.isEmpty() ? ' ' : nota.charAt(0)) {
            case '5' -> Campo.CFOP5;
            case '6' -> Campo.CFOP6;
            case '7' -> Campo.CFOP7;
            default -> throw new IllegalArgumentException("CFOP da nota inválido: " + nota);
        };
        Campo entradaEsperada = switch (campoNota) {
            case CFOP5 -> Campo.CFOP1;
            case CFOP6 -> Campo.CFOP2;
            case CFOP7 -> Campo.CFOP3;
            default -> throw new IllegalArgumentException("CFOP da nota inválido: " + nota);
        };
        // CfopGrupo declares no equals, so contains matches only the same instance held in the
        // list.
        if (item == null || itens == null || !itens.contains(item) || !item.isHabilitado()
                || campoEntrada != entradaEsperada) {
            throw new IllegalArgumentException("Mapeamento de CFOP pendente inválido.");
        }

        validarCodigo(campoNota, nota);
        // The code passed in must equal the one already stored in the row's note column, so this
        // saves an existing rule and does not edit it.
        if (!nota.equals(normalizar(campoNota.propriedade(item).get()))) {
            throw new IllegalArgumentException("O CFOP da nota não corresponde à regra selecionada.");
        }
        // The entry may not be empty here: nota is non-empty, so validarParDeEntrada throws when
        // no entry code is stored.
        String entrada = normalizar(campoEntrada.propriedade(item).get());
        validarCodigo(campoEntrada, entrada);
        validarParDeEntrada(item, campoNota, campoEntrada);
        // Only other enabled groups are compared, and only on the same note column.
        for (CfopGrupo outro : itens) {
            if (outro == item || !outro.isHabilitado()) continue;
            if (nota.equals(normalizar(campoNota.propriedade(outro).get()))) {
                throw new IllegalArgumentException("O CFOP " + nota
                        + " está repetido nos grupos " + outro.getId() + " e " + item.getId() + ".");
            }
        }
        dao.salvarMapeamentoPendente(item.getId(), campoNota, nota, entrada, item.getOperacao());
    }

    /**
     * Formats are checked on all twelve columns of every row, enabled or not. Input pairs are
     * required only for enabled rows. Duplicates are then searched only among the CFOP5, CFOP6 and
     * CFOP7 values of enabled rows. The first failure stops validation.
     */
    public void validar(List<CfopGrupo> itens) {
        for (CfopGrupo item : itens) {
            for (Campo campo : Campo.values()) validarCodigo(campo, campo.propriedade.apply(item).get());
            validarRegraNova(item);
            if (!item.isHabilitado()) continue;
            validarParDeEntrada(item, Campo.CFOP5, Campo.CFOP1);
            validarParDeEntrada(item, Campo.CFOP6, Campo.CFOP2);
            validarParDeEntrada(item, Campo.CFOP7, Campo.CFOP3);
            validarParDeEntrada(item, Campo.DEV5, Campo.DEV1);
            validarParDeEntrada(item, Campo.DEV6, Campo.DEV2);
            validarParDeEntrada(item, Campo.DEV7, Campo.DEV3);
        }
        validarDuplicidadeSaida(itens, Campo.CFOP5);
        validarDuplicidadeSaida(itens, Campo.CFOP6);
        validarDuplicidadeSaida(itens, Campo.CFOP7);
    }

    /**
     * An id of zero or less marks a row not yet stored. Such a row must be enabled and must have
     * an entry code for each filled normal note code.
     */
    private void validarRegraNova(CfopGrupo item) {
        if (item.getId() > 0) return;
        if (!item.isHabilitado()) {
            throw new IllegalArgumentException("A nova regra de CFOP precisa permanecer habilitada para ser salva.");
        }
        validarParDeEntrada(item, Campo.CFOP5, Campo.CFOP1);
        validarParDeEntrada(item, Campo.CFOP6, Campo.CFOP2);
        validarParDeEntrada(item, Campo.CFOP7, Campo.CFOP3);
    }

    private void validarParDeEntrada(CfopGrupo item, Campo cfopDaNota, Campo cfopDeEntrada) {
        String nota = normalizar(cfopDaNota.propriedade.apply(item).get());
        // This throws only when the note code is filled and the entry code is empty. An entry code
        // without a note code passes.
        if (nota.isEmpty() || !normalizar(cfopDeEntrada.propriedade.apply(item).get()).isEmpty()) return;
        throw new IllegalArgumentException(
                "Informe o CFOP de entrada para o CFOP " + nota + " antes de salvar.");
    }

    /**
     * The state filter is applied first, then a case-insensitive substring match on textoPesquisa.
     * A blank or null text matches every row the state allows; for example, " 5102 " matches any
     * row containing "5102".
     */
    public boolean correspondeFiltro(CfopGrupo item, String texto, SituacaoFiltro situacao) {
        if (situacao == SituacaoFiltro.HABILITADOS && !item.isHabilitado()) return false;
        if (situacao == SituacaoFiltro.DESABILITADOS && item.isHabilitado()) return false;
        String filtro = normalizar(texto).toUpperCase(Locale.ROOT);
        return filtro.isEmpty() || item.textoPesquisa().toUpperCase(Locale.ROOT).contains(filtro);
    }

    private void validarCodigo(Campo campo, String valor) {
        String codigo = normalizar(valor);
        if (codigo.isEmpty()) return;
        // Empty codes pass. The code must be exactly four ASCII digits starting with the column's
        // prefix, so "5102" fails for CFOP6 and "610" fails everywhere.
        if (!codigo.matches("\\d{4}") || codigo.charAt(0) != campo.prefixo) {
            throw new IllegalArgumentException(campo.descricao + " deve possuir quatro dígitos e começar com " + campo.prefixo + ".");
        }
    }

    private void validarDuplicidadeSaida(List<CfopGrupo> itens, Campo campo) {
        Map<String, Integer> grupoPorCodigo = new HashMap<>();
        for (CfopGrupo item : itens) {
            if (!item.isHabilitado()) continue;
            String codigo = normalizar(campo.propriedade.apply(item).get());
            if (codigo.isEmpty()) continue;
            // putIfAbsent returns the id of the first group that used the code. If groups 2 and 5
            // both hold "5102" in CFOP5, the message names "grupos 2 e 5".
            Integer anterior = grupoPorCodigo.putIfAbsent(codigo, item.getId());
            if (anterior != null) {
                throw new IllegalArgumentException("O CFOP " + codigo + " está repetido nos grupos " + anterior + " e " + item.getId() + ".");
            }
        }
    }

    /**
     * Null becomes "", so every check compares non-null strings.
     */
    private String normalizar(String valor) { return valor == null ? "" : valor.trim(); }
}
