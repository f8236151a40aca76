/*
 * Copies a loaded permission string, one character per position, into the static flags of
 * Permissao that the main screen checks. aplicar first calls validar, which rejects null or any
 * string shorter than 97 characters, and then reads each position with valor. Positions 98 and up
 * may be missing, so they are read through valorOuPadrao or valorOpcional instead. The reading is
 * not uniform: some flags are on unless the character is "0", some only when it is "1", and some
 * only when it is "0". The administrator decision also forces two other flags on.
 */
package main.permissao;

import core.model.SessaoAplicacao;
import core.permissao.Permissao;

/**
 * Aplica a string de permissao carregada para os campos usados pela
 * autorizacao da tela principal.
 */
public final class TelaPrincipalPermissaoMapper {

    /**
     * Covers positions 0 to 96, the ones read with valor, which would throw
     * StringIndexOutOfBoundsException on a shorter string.
     */
    static final int TAMANHO_MINIMO_PERMISSAO = 97;

    private TelaPrincipalPermissaoMapper() {
    }

    public static void aplicar(String permissao) {
        validar(permissao);

        // Employee id 1 in SessaoAplicacao, or a "1" at position 10, makes the user administrator.
        // The result sets setPermAdminstrador and forces estorno and concluir devolucao on.
        boolean administrador = SessaoAplicacao.idFunc == 1 || valor(permissao, 10).equals("1");

        // Positions 0 to 26, 29, 30, 38 and 39 are on for any character except "0", so a "2"
        // grants them.
        Permissao.setPermFechamentoCx(!valor(permissao, 0).equals("0"));
        Permissao.setPermEstornoProduto(administrador || !valor(permissao, 1).equals("0"));
        Permissao.setPermBaixaProdutoD(!valor(permissao, 2).equals("0"));
        Permissao.setPermPDV(!valor(permissao, 3).equals("0"));
        Permissao.setPermFor(!valor(permissao, 4).equals("0"));
        Permissao.setPermProduto(!valor(permissao, 5).equals("0"));
        Permissao.setPermEstoque(!valor(permissao, 6).equals("0"));
        Permissao.setPermDuplicatas(!valor(permissao, 7).equals("0"));
        Permissao.setPermPreco(!valor(permissao, 8).equals("0"));
        Permissao.setPermRelatorio(!valor(permissao, 9).equals("0"));
        Permissao.setPermAdminstrador(administrador);
        // Positions 11 and 12 are not read; 13 continues the "anything but 0" reading.
        Permissao.setPermCliente(!valor(permissao, 13).equals("0"));
        Permissao.setPermClienteRelatorio(!valor(permissao, 14).equals("0"));
        Permissao.setEditarPreço(!valor(permissao, 15).equals("0"));
        Permissao.setPermDesp(!valor(permissao, 16).equals("0"));
        Permissao.setPermNFe(!valor(permissao, 17).equals("0"));
        Permissao.setPermClienteCredito(!valor(permissao, 18).equals("0"));
        Permissao.setPermFornecedorDetalhes(!valor(permissao, 19).equals("0"));
        Permissao.setPermProdutoDetalhes(!valor(permissao, 20).equals("0"));
        Permissao.setPermOS(!valor(permissao, 21).equals("0"));
        Permissao.setPermVender(!valor(permissao, 22).equals("0"));
        Permissao.setPermDesc(!valor(permissao, 23).equals("0"));
        Permissao.setPermAjuste(!valor(permissao, 24).equals("0"));
        Permissao.setPermCupomFiscal(!valor(permissao, 25).equals("0"));
        Permissao.setPermCupomNaoFiscal(!valor(permissao, 26).equals("0"));
        // Positions 27 and 28 are on only for exactly "1", so a "2" here denies.
        Permissao.setPermOrdemCompra(valor(permissao, 27).equals("1"));
        Permissao.setPermComissao(valor(permissao, 28).equals("1"));
        Permissao.setPermNFCont(!valor(permissao, 29).equals("0"));
        Permissao.setPermGaveta(!valor(permissao, 30).equals("0"));
        // Positions 31 to 34 are on only when the character is "0", so "1" turns them off. The
        // same inverted reading applies at 37, 40, 41, 49, 88, 89 and 92 to 94.
        Permissao.setPermSolicitarCliente(valor(permissao, 31).equals("0"));
        Permissao.setPermSolicitarClienteObrigatorio(valor(permissao, 32).equals("0"));
        Permissao.setPermSolicitarVendedor(valor(permissao, 33).equals("0"));
        Permissao.setPermSolicitarVendedorObrigatorio(valor(permissao, 34).equals("0"));
        // Positions 35 and 36 are never read.
        Permissao.setPermImpressaoEtiqueta(valor(permissao, 37).equals("0"));
        Permissao.setPermCargaBalanca(!valor(permissao, 38).equals("0"));
        Permissao.setPermRecCartao(!valor(permissao, 39).equals("0"));
        Permissao.setPermAvisoNegativo(valor(permissao, 40).equals("0"));
        Permissao.setPermSemEstoque(valor(permissao, 41).equals("0"));
        // From here on, most flags need exactly "1"; position 46 is skipped.
        Permissao.setPermVisualFechamento(valor(permissao, 42).equals("1"));
        Permissao.setPermCancelarPedidoFaturado(valor(permissao, 43).equals("1"));
        Permissao.setPermDeletarItemPDV(valor(permissao, 44).equals("1"));
        Permissao.setPermDeletarPedidoAbertoPDV(valor(permissao, 45).equals("1"));
        Permissao.setPermitirAcessoMutuo(valor(permissao, 47).equals("1"));
        Permissao.setPermNotificarClienteDebito(valor(permissao, 48).equals("1"));
        Permissao.setPermBloquearClienteDebito(valor(permissao, 49).equals("0"));
        Permissao.setPermfuncaoLORLANEX(valor(permissao, 50).equals("1"));
        Permissao.setPermvendaLORLANEX(valor(permissao, 51).equals("1"));
        Permissao.setPermEditarCadProd(valor(permissao, 52).equals("1"));
        Permissao.setPermEditarCadProdX(valor(permissao, 53).equals("1"));
        Permissao.setPermEditarCliente(valor(permissao, 54).equals("1"));
        Permissao.setPermEditarClienteX(valor(permissao, 55).equals("1"));
        Permissao.setPermEditarForn(valor(permissao, 56).equals("1"));
        Permissao.setPermPromocao(valor(permissao, 57).equals("1"));
        Permissao.setPermFuncaoWelvivio(valor(permissao, 58).equals("1"));
        Permissao.setPermDeletarDuplicata(valor(permissao, 59).equals("1"));
        Permissao.setPermRenegociarDuplicata(valor(permissao, 60).equals("1"));
        Permissao.setPermDescDupRec(valor(permissao, 61).equals("1"));
        Permissao.setPermRelFaturamento(valor(permissao, 62).equals("1"));
        Permissao.setPermRelProdutoVend(valor(permissao, 63).equals("1"));
        Permissao.setPermRelFechamentoCx(valor(permissao, 64).equals("1"));
        Permissao.setPermRelInventario(valor(permissao, 65).equals("1"));
        Permissao.setPermRelPedido(valor(permissao, 66).equals("1"));
        Permissao.setPermRelAtualCadProd(valor(permissao, 67).equals("1"));
        Permissao.setPermRelEntEstoque(valor(permissao, 68).equals("1"));
        Permissao.setPermRelEstornoProdVend(valor(permissao, 69).equals("1"));
        Permissao.setPermRelTrocasRealizada(valor(permissao, 70).equals("1"));
        Permissao.setPermRelProdDef(valor(permissao, 71).equals("1"));
        Permissao.setPermRelTodasComissao(valor(permissao, 72).equals("1"));
        Permissao.setPermRelLoteValidade(valor(permissao, 73).equals("1"));
        Permissao.setPermRelCliente(valor(permissao, 74).equals("1"));
        Permissao.setPermRelCheque(valor(permissao, 75).equals("1"));
        Permissao.setPermRelDRE(valor(permissao, 76).equals("1"));
        Permissao.setPermMenuAdm(valor(permissao, 77).equals("1"));
        Permissao.setPermLicSistema(valor(permissao, 78).equals("1"));
        Permissao.setPermDadosEmpresa(valor(permissao, 79).equals("1"));
        Permissao.setPermCadastrarFunc(valor(permissao, 80).equals("1"));
        Permissao.setPermEditarFunc(valor(permissao, 81).equals("1"));
        Permissao.setPermGerarCartaoFunc(valor(permissao, 82).equals("1"));
        Permissao.setPermAcessoRestAcesso(valor(permissao, 83).equals("1"));
        Permissao.setPermBancoDado(valor(permissao, 84).equals("1"));
        Permissao.setPermConfNFCe(valor(permissao, 85).equals("1"));
        Permissao.setPermEditarCadProdXX(valor(permissao, 86).equals("1"));
        Permissao.setPermAbrirPedidoEdicao(valor(permissao, 87).equals("1"));
        Permissao.setPermvEmitirCupomFiscalAuto(valor(permissao, 88).equals("0"));
        Permissao.setPermPDVDireto(valor(permissao, 89).equals("0"));
        Permissao.setPermRelFluxoCompCartao(valor(permissao, 90).equals("1"));
        // Position 91 is not read.
        Permissao.setSolicitarDadosCartao(valor(permissao, 92).equals("0"));
        Permissao.setObrigarDadosCartao(valor(permissao, 93).equals("0"));
        Permissao.setPermRelComissaoPropria(valor(permissao, 94).equals("0"));
        Permissao.setPermImprimirSegViaCupom(valor(permissao, 95).equals("1"));
        Permissao.setTransfPedEmCupomFiscal(valor(permissao, 96).equals("1"));
        // Position 97 is skipped. Positions 98 and 99 may be absent: with a 97- or 98-character
        // string, valorOuPadrao returns "0", so this flag is off while concluir devolucao still
        // follows administrador.
        Permissao.setPermRelCreditoLoja(valorOuPadrao(permissao, 98, "0").equals("1"));
        Permissao.setPermConcluirDevolucao(
                administrador || valorOuPadrao(permissao, 99, "0").equals("1")
        );
        // Positions 100 to 106 count as granted when absent. With a 101-character string, position
        // 100 is read and needs "1", while positions 101 to 106 are all true.
        Permissao.setPermTransferenciaPedidoWelvivio(valorOpcional(permissao, 100));
        Permissao.setPermRelPedidoWelvivio(valorOpcional(permissao, 101));
        Permissao.setPermRelClienteFornecedorWelvivio(valorOpcional(permissao, 102));
        Permissao.setPermRelFechamentoCaixaWelvivio(valorOpcional(permissao, 103));
        Permissao.setPermRelInventarioWelvivio(valorOpcional(permissao, 104));
        Permissao.setPermStatusUltimateWelvivio(valorOpcional(permissao, 105));
        Permissao.setPermExcluirStatusUltimateWelvivio(valorOpcional(permissao, 106));
    }

    /**
     * Runs before any flag is set, so a null or too-short string throws IllegalArgumentException
     * and leaves every Permissao flag unchanged; for a short string the message includes the
     * length received.
     */
    private static void validar(String permissao) {
        if (permissao == null) {
            throw new IllegalArgumentException("Permissao da tela principal nao pode ser nula.");
        }
        if (permissao.length() < TAMANHO_MINIMO_PERMISSAO) {
            throw new IllegalArgumentException(
                    "Permissao da tela principal deve ter ao menos "
                            + TAMANHO_MINIMO_PERMISSAO
                            + " caracteres. Tamanho recebido: "
                            + permissao.length()
            );
        }
    }

    /**
     * Returns one character as a String so it can be compared with "0" or "1"; the caller must
     * keep indice below the length.
     */
    private static String valor(String permissao, int indice) {
        return permissao.substring(indice, indice + 1);
    }

    /**
     * Example: with length 99, indice 98 reads position 98; with length 98, indice 98 returns
     * padrao.
     */
    private static String valorOuPadrao(String permissao, int indice, String padrao) {
        return permissao.length() > indice ? valor(permissao, indice) : padrao;
    }

    // Posicoes ausentes na string contam como permitidas.
    private static boolean valorOpcional(String permissao, int indice) {
        // A present position grants only for "1", so "0" or any other character denies.
        return permissao.length() <= indice || valor(permissao, indice).equals("1");
    }
}
