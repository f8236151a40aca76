/*
 * Holds one accounts-payable row read for import, turning text dates and amounts into Date and
 * BigDecimal values and back into display strings. The String setters parse with the formatter
 * from Datas.getDataViewV(), and the View getters reuse it for output, so a stored date prints in
 * the pattern it was read with. Call setValorInf before setPagamento(String, String), because the
 * payment setter falls back to valorInf when the paid amount can't be parsed.
 */
package administrativo.excel.objetos;

import norvotor.ui.metodos.Datas;
import norvotor.ui.util.FormatGeral;

import java.math.BigDecimal;
import java.sql.Date;

public class ContasAPagarObject {
    private String grupo;
    private String despesa;
    private String observacao;
    private Date vencimento;
    private BigDecimal valorInf;
    private Date pagamento;
    private BigDecimal valorPg;

    public String getGrupo() {
        return grupo;
    }

    public void setGrupo(String grupo) {
        this.grupo = grupo;
    }

    public String getDespesa() {
        return despesa;
    }

    public void setDespesa(String despesa) {
        this.despesa = despesa;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Date getVencimento() {
        return vencimento;
    }

    /**
     * A null or unparsable due date never leaves the field empty: both cases store today's date
     * instead.
     */
    public void setVencimento(String vencimento) {
        try {
            try {
                if (vencimento != null) {

                    this.vencimento = new Date(Datas.getDataViewV().parse(vencimento.toString()).getTime());
                } else {
                    this.vencimento = new Date(new java.util.Date().getTime());
                }
            } catch (Exception e) {
                this.vencimento = new Date(new java.util.Date().getTime());
            }
        } catch (Exception e) {
        }


    }

    public BigDecimal getValorInf() {
        return valorInf;
    }

    public void setValorInf(BigDecimal valorInf) {
        this.valorInf = valorInf;
    }

    public Date getPagamento() {
        return pagamento;
    }

    /**
     * A null or unparsable payment date stores null, so getPagamentoView then returns an empty
     * string.
     */
    public void setPagamento(String pagamento, String valorPg) {
        try {
            if (pagamento != null) {
                this.pagamento = new Date(Datas.getDataViewV().parse(pagamento.toString()).getTime());
            } else {
                this.pagamento = null;
            }
        } catch (Exception e) {
            this.pagamento = null;
        }


        // The paid amount is set only when a payment date string was given, even one that failed
        // to parse; with a null date, valorPg keeps its earlier value.
        if (pagamento != null) {
            try {
                // A decimal comma becomes a dot, so "12,50" gives 12.50, and "1.234,56" gives
                // 1234.56. A null valorPg falls back to valorInf.
                this.valorPg = FormatGeral.parseDinheiro(valorPg);
            } catch (Exception e) {
                this.valorPg = valorInf;
            }

        }


    }

    public BigDecimal getValorPg() {
        return valorPg;
    }

    public void setValorPg(BigDecimal valorPg) {
        this.valorPg = valorPg;
    }

    public String getVencimentoView() {
        return vencimento == null ? "" : Datas.getDataViewV().format(vencimento);
    }

    public String getPagamentoView() {
        return pagamento == null ? "" : Datas.getDataViewV().format(pagamento);
    }

    public String getValorInfView() {
        return valorInf == null ? "" : valorInf.toString();
    }

    public String getValorPgView() {
        return valorPg == null ? "" : valorPg.toString();
    }

    /**
     * Unlike the String overloads, these Date setters store the value as given, null included,
     * with no default.
     */
    public void setVencimento(Date vencimento) {
        this.vencimento = vencimento;
    }

    public void setPagamento(Date pagamento) {
        this.pagamento = pagamento;
    }
}
