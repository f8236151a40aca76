/*
 * Holds process-wide static state shared across the application, such as session data, theme
 * colors, boleto and credit rates, version text and a window map. Many fields are copied from
 * TemaAplicacao, SessaoAplicacao or AppContext once, at class initialization, so they do not
 * follow later reassignments of those sources until sincronizarSessaoLegada or
 * sincronizarTemaLegado copies them again. The activity branch is kept both here and in
 * AppContext; the setter writes both, and the getter prefers AppContext. Version text falls back
 * through three sources, and the title form may shorten it through VersaoComparador.
 */
package main.model;

import administrativo.atualizacaoAgendada.model.StatusAtualizacaoModelFX;
import administrativo.atualizacaoAgendada.service.AgendadorTarefasService;

import ajuste.gaveta.service.GavetaDll;

import core.model.AppContext;
import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;
import core.model.TipoRamoAtividade;
import core.model.ValidacaoStatus;
import core.util.VersaoComparador;

import fiscal.certificado.Certificado;
import fiscal.nfe.ListDadosEmitente;
import fiscal.xml.cupom.Emit;

import ifood.FuncaoIfood;

import java.awt.Color;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import javafx.stage.Stage;

import javax.swing.ImageIcon;

import main.controller.TelaPrincipalController;

import operacional.caixa.model.AberturaDeCaixaStatus;
import operacional.caixa.model.StatusCaixa;

import pdv.legacy.pedido.InformarDescontoRateado;

public class LoginParametrosStatic {

    /**
     * Final fixes only the reference; the map contents stay mutable, and HashMap is not
     * synchronized.
     */
    public final static Map<String, Stage> mapJanelas = new HashMap<>();

    public static Emit emit;
    public static boolean isaSystem;
    public static boolean terminalTest = true;

    public static String idSistema;
    public static String password;
    public static String token;
    public static boolean PDVEstaAberto;

    public static ValidacaoStatus validacaoAtual;
    public static boolean planoPosPago;
    public static String sDtBloqueio;
    public static boolean umaVez;
    public static TelaPrincipalController telaPrincipal;
    /**
     * Fallback read by getTipoRamoAtividade only when AppContext.tipoRamoAtividade is null.
     */
    private static TipoRamoAtividade tipoRamoAtividade;
    public static ListDadosEmitente listDadosEmitente;
    public static String localInstalacao = "LuccarSystem";
    public static boolean expandirJanela;
    public static String complementoNFe = "";
    public static StatusAtualizacaoModelFX statusModel;
    public static AgendadorTarefasService agendador;
    /**
     * Starts in StatusCaixa.ABERTO until another status object is assigned.
     */
    public static AberturaDeCaixaStatus aberturaDeCaixaStatus = new AberturaDeCaixaStatus(StatusCaixa.ABERTO, "");
    public static int tempoEntreImpressao = 1000;
    /**
     * This theme block and the font fields below are snapshots of TemaAplicacao taken at class
     * load; sincronizarTemaLegado refreshes all fifteen of them.
     */
    public static int temaPrincipal = TemaAplicacao.temaPrincipal;
    public static Color corDestaque = TemaAplicacao.corDestaque; // second, third, selected
    public static Color corInterno = TemaAplicacao.corInterno; // first, unselect
    public static Color corLetra1 = TemaAplicacao.corLetra1;
    public static Color corLetra2 = TemaAplicacao.corLetra2;
    public static int temaFrenteCaixa = TemaAplicacao.temaFrenteCaixa;
    public static Color corDestaqueFrente = TemaAplicacao.corDestaqueFrente; // second, third, selected
    public static Color corInternoFrente = TemaAplicacao.corInternoFrente; // first, unselect
    public static Color corLetra1Frente = TemaAplicacao.corLetra1Frente;
    public static Color corLetra2Frente = TemaAplicacao.corLetra2Frente;
    public static int tipoPDV = TemaAplicacao.tipoPDV;
    public static boolean testeTEF;
    public static boolean verBoleto;
    /**
     * The only volatile field here, so a new certificate assigned on one thread is seen by other
     * threads without extra locking.
     */
    public static volatile Certificado certificado;
    public static boolean senhaCodigoBarra;
    /**
     * These four session fields are snapshots of SessaoAplicacao; sincronizarSessaoLegada copies
     * them again.
     */
    public static String nomeFuncionario = SessaoAplicacao.nomeFuncionario;
    public static String idFuncionario = SessaoAplicacao.idFuncionario;
    public static int idFunc = SessaoAplicacao.idFunc;
    public static String infDataValidacao;
    public static String permissao = SessaoAplicacao.permissao;
    public static boolean ativar;
    /**
     * Shares the same array object as AppContext.colunaTabela, so element changes show on both
     * sides, but a new array assigned to AppContext is not picked up, and no sync method here
     * refreshes this field.
     */
    public static int[] colunaTabela = AppContext.colunaTabela;
    public static GavetaDll.GavetaMenno gaveta;
    public static boolean janelaEstoque;
    public static boolean janelaNFe;
    public static InformarDescontoRateado informarDescontoRateado;
    public static boolean maisMilItens;
    public static ImageIcon imagemPrincipal;
    public static int gavetaHabilitada;
    public static int gavetaPorta;
    public static String gavetaDLL;
    public static int versao;
    public static String versaoSistema = "";
    public static int versaoPDV;
    public static String backup;
    public static String tokenBoleto;
    public static BigDecimal jurosBoleto;
    public static BigDecimal multaBoleto;
    public static BigDecimal multaCred;
    public static BigDecimal jurosCred;
    public static int tamanhoLetra1 = TemaAplicacao.tamanhoLetra1;
    public static int quantidadeLetras1 = TemaAplicacao.quantidadeLetras1;
    public static int tamanhoLetra2 = TemaAplicacao.tamanhoLetra2;
    public static int quantidadeLetras2 = TemaAplicacao.quantidadeLetras2;
    public static FuncaoIfood funcaoIfood;
    public static String tokenDeOlhoImporsto = "";
    public static boolean teste15Dias;
    public static Integer idLogAcesso;

    public static ValidacaoStatus getValidacaoAtual() {
        return validacaoAtual;
    }

    public static void setValidacaoAtual(ValidacaoStatus valor) {
        validacaoAtual = valor;
    }

    public static boolean isPlanoPosPago() {
        return planoPosPago;
    }

    public static void setPlanoPosPago(boolean valor) {
        planoPosPago = valor;
    }

    public static String getsDtBloqueio() {
        return sDtBloqueio;
    }

    public static void setsDtBloqueio(String valor) {
        sDtBloqueio = valor;
    }

    public static boolean isUmaVez() {
        return umaVez;
    }

    public static void setUmaVez(boolean valor) {
        umaVez = valor;
    }

    public static ListDadosEmitente getListDadosEmitente() {
        return listDadosEmitente;
    }

    public static void setListDadosEmitente(ListDadosEmitente listDadosEmitente) {
        LoginParametrosStatic.listDadosEmitente = listDadosEmitente;
    }

    /**
     * Returns AppContext's value when it is non-null, otherwise the local copy; null only when
     * neither has been set.
     */
    public static TipoRamoAtividade getTipoRamoAtividade() {
        return AppContext.tipoRamoAtividade != null ? AppContext.tipoRamoAtividade : tipoRamoAtividade;
    }

    /**
     * A null argument is stored as TipoRamoAtividade.OUTRO, and both copies receive the same value
     * so the getter's two sources agree.
     */
    public static void setTipoRamoAtividade(TipoRamoAtividade valor) {
        TipoRamoAtividade ramoAtual = valor != null ? valor : TipoRamoAtividade.OUTRO;
        tipoRamoAtividade = ramoAtual;
        AppContext.tipoRamoAtividade = ramoAtual;
    }

    /**
     * Call after SessaoAplicacao changes; until then the legacy fields keep the values from the
     * last copy or from class load.
     */
    public static void sincronizarSessaoLegada() {
        idFuncionario = SessaoAplicacao.idFuncionario;
        idFunc = SessaoAplicacao.idFunc;
        nomeFuncionario = SessaoAplicacao.nomeFuncionario;
        permissao = SessaoAplicacao.permissao;
    }

    public static void sincronizarTemaLegado() {
        temaPrincipal = TemaAplicacao.temaPrincipal;
        corDestaque = TemaAplicacao.corDestaque;
        corInterno = TemaAplicacao.corInterno;
        corLetra1 = TemaAplicacao.corLetra1;
        corLetra2 = TemaAplicacao.corLetra2;
        temaFrenteCaixa = TemaAplicacao.temaFrenteCaixa;
        corDestaqueFrente = TemaAplicacao.corDestaqueFrente;
        corInternoFrente = TemaAplicacao.corInternoFrente;
        corLetra1Frente = TemaAplicacao.corLetra1Frente;
        corLetra2Frente = TemaAplicacao.corLetra2Frente;
        tipoPDV = TemaAplicacao.tipoPDV;
        tamanhoLetra1 = TemaAplicacao.tamanhoLetra1;
        quantidadeLetras1 = TemaAplicacao.quantidadeLetras1;
        tamanhoLetra2 = TemaAplicacao.tamanhoLetra2;
        quantidadeLetras2 = TemaAplicacao.quantidadeLetras2;
    }

    /**
     * Tries versaoSistema, then AppContext.versaoSistema, skipping null or whitespace-only text,
     * and finally the int field; for example, with both strings blank and versao 0 the result is
     * "0". The last fallback is never null, so the final trim cannot fail.
     */
    public static String getVersaoSistemaExibicao() {
        String versao = versaoSistema;
        if (versao == null || versao.isBlank()) {
            versao = AppContext.versaoSistema;
        }
        if (versao == null || versao.isBlank()) {
            // Qualified with the class name because the local variable versao shadows the static
            // int field.
            versao = String.valueOf(LoginParametrosStatic.versao);
        }
        return versao.trim();
    }

    public static String getVersaoSistemaTitulo() {
        return formatarVersaoTitulo(getVersaoSistemaExibicao());
    }

    /**
     * Package-private. Null or blank input yields the int field as text. When
     * VersaoComparador.isVersaoInteira accepts the trimmed text, only the number from
     * VersaoComparador.primeiroNumero is shown; any other text is returned trimmed but otherwise
     * unchanged.
     */
    static String formatarVersaoTitulo(String versaoCompleta) {
        String versao = versaoCompleta == null ? "" : versaoCompleta.trim();
        if (versao.isBlank()) {
            return String.valueOf(LoginParametrosStatic.versao);
        }
        if (VersaoComparador.isVersaoInteira(versao)) {
            return String.valueOf(VersaoComparador.primeiroNumero(versao));
        }
        return versao;
    }
}
