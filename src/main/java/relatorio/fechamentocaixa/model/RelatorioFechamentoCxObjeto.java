/*
 * Holds one cash-closing row: an id, status text, opening and closing times, the cash operator,
 * the person responsible for closing, and an occurrence note. The service's
 * carregarFechamentoCaixa returns a list of these. Every field starts unset (null, or 0 for the
 * id), except listaPedido, which begins as an empty observable list. All accessors simply read or
 * assign, with no validation.
 */
package relatorio.fechamentocaixa.model;

import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

public class RelatorioFechamentoCxObjeto {
    private String status;
    private int id;
    private LocalDateTime dtAbertura;
    private LocalDateTime dtFechamento;
    private String operadorCaixa;
    private String respFechCx;
    private String ocorrencia;
    /**
     * Starts empty so callers can add to it without a null check. setListaPedido swaps in the
     * given list object itself, so callers that kept the old list will no longer see its changes
     * reflected here.
     */
    private ObservableList<RelatorioFechamentoCxObjeto> listaPedido = FXCollections.observableArrayList();

    public ObservableList<RelatorioFechamentoCxObjeto> getListaPedido() {
        return listaPedido;
    }
    public void setListaPedido(ObservableList<RelatorioFechamentoCxObjeto> listaPedido) {
        this.listaPedido = listaPedido;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public LocalDateTime getDtAbertura() {
        return dtAbertura;
    }

    public void setDtAbertura(LocalDateTime dtAbertura) {
        this.dtAbertura = dtAbertura;
    }

    public LocalDateTime getDtFechamento() {
        return dtFechamento;
    }

    public void setDtFechamento(LocalDateTime dtFechamento) {
        this.dtFechamento = dtFechamento;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getOperadorCaixa() {
        return operadorCaixa;
    }

    public void setOperadorCaixa(String operadorCaixa) {
        this.operadorCaixa = operadorCaixa;
    }

    public String getRespFechCx() {
        return respFechCx;
    }

    public void setRespFechCx(String respFechCx) {
        this.respFechCx = respFechCx;
    }

    public String getOcorrencia() {
        return ocorrencia;
    }

    public void setOcorrencia(String ocorrencia) {
        this.ocorrencia = ocorrencia;
    }
}
