/*
 * A single payment option on a terminal. The constructor works out the index, forma, installment
 * count, debit flag and voucher flag from the label alone. Everything else is stored exactly as it
 * was passed in. Note that the id_cartaocredito argument is kept in idGrupoCartao, and
 * id_grupocartao is kept in idMaquininha.
 */
package fiscal.squemas.tipo_pagamento;

import ajuste.parcelamento.service.ParcelamentoConfiguracaoService;

import java.math.BigDecimal;

public class Tipo {

    private String tipo;
    private String index;
    private boolean debito;
    private int parcela;
    private String forma;
    private boolean valeRef;
    private int dias;
    private int unificarParcela;
    private String idGrupoCartao;
    private BigDecimal taxa;
    private String idMaquininha;

    public Tipo(String tipo, int dia, int unificarParcela, String id_cartaocredito, BigDecimal taxa, String id_grupocartao) {
        this.tipo = tipo;
        this.dias = dia;
        this.unificarParcela = unificarParcela;
        this.idGrupoCartao = id_cartaocredito;
        this.taxa = taxa;
        this.idMaquininha = id_grupocartao;
        // The prefix "CRÉDITO " has eight characters, so for "CRÉDITO 3X" substring(8, length - 1)
        // yields "3". If that text is not a number, parseInt throws NumberFormatException.
        if (tipo != null && tipo.startsWith("CRÉDITO ") && tipo.endsWith("X")) {
            int quantidade = Integer.parseInt(tipo.substring(8, tipo.length() - 1));
            // A count outside 1 to 60 falls through to the switch. No case there matches a credit
            // label, so the derived fields keep their defaults.
            if (quantidade >= 1 && quantidade <= 60) {
                index = Integer.toString(ParcelamentoConfiguracaoService.indiceConfiguracaoCartao(quantidade));
                debito = false;
                this.parcela = quantidade;
                forma = tipo;
                return;
            }
        }
        // A null label gets past the first test, and switching on null throws
        // NullPointerException.
        switch (tipo) {
            case "DÉBITO" -> {
                index = "0";
                debito = true;
                this.parcela = 1;
                forma = "DÉBITO";
            }
            case "VREFEIÇÃO" -> {
                index = "50";
                forma = "VR";
                debito = false;
                this.parcela = 1;
                valeRef = true;
            }
            case "VALIMENTAÇÃO" -> {
                index = "51";
                forma = "VA";
                debito = false;
                this.parcela = 1;
                valeRef = true;
            }
            // An unrecognised label leaves index and forma null, parcela at 0, and both flags
            // false.
            default -> {
            }
        }
    }

    public int getDias() {
        return dias;
    }

    public int getUnificarParcela() {
        return unificarParcela;
    }

    public String getIdGrupoCartao() {
        return idGrupoCartao;
    }

    public BigDecimal getTaxa() {
        return taxa;
    }

    public String getIdMaquina() {
        return idMaquininha;
    }

    public String getTipo() {
        return tipo;
    }

    public String getIndex() {
        return index;
    }

    public boolean isDebito() {
        return debito;
    }

    public int getParcela() {
        return parcela;
    }

    public String getForma() {
        return forma;
    }

    public boolean isValeRef() {
        return valeRef;
    }

}
