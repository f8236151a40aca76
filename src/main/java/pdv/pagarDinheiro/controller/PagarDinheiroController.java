/*
 * JavaFX controller for the cash dialog. The typed amount is rounded to two decimals and floored
 * at zero, and receiving stores it in the caller's ResultadoPagamento. F1 marks the result
 * cancelled, while Escape only closes and leaves the result as it was. Every close goes through
 * fechar, which also releases the PDV flow and reactivates the window chosen by init, defaulting
 * to the PDV.
 */
package pdv.pagarDinheiro.controller;

import norvotor.ui.util.FormatGeral;

import core.pdv.pagamento.ResultadoPagamento;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import pdv.PdvContext;

public class PagarDinheiroController 
{
    @FXML
    private Label lblTitulo;
    
    @FXML
    private TextField txDinheiro;
    @FXML
    private Button bCancelar;
    @FXML
    private Button bReceber;
    
    private Stage stage;
    /**
     * Window to bring back on close. init replaces it and maps null to PDV.
     */
    private PdvContext.Retorno retornoContexto = PdvContext.Retorno.PDV;
    private ResultadoPagamento resultado;
    
    @FXML
    public void initialize() 
    {
        // The stage, the shortcuts and the initial zero need the window attached, so they run
        // later. Button actions and the focus listener are wired immediately.
        Platform.runLater(() -> 
        {
            stage = (Stage) bReceber.getScene().getWindow();
            registrarAtalhos();
            txDinheiro.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
            FormatGeral.focarSelecionando(txDinheiro);
        });

        iniciarEvento();
    }

    public void init(PdvContext.Retorno retorno) {
        this.retornoContexto = (retorno == null) ? PdvContext.Retorno.PDV : retorno;
    }
    
    public void setResultado(ResultadoPagamento resultado)
    {
        this.resultado = resultado;
    }
    
    private void iniciarEvento()
    {
        bCancelar.setOnAction(e -> cancelar());
        bReceber.setOnAction(e -> receber());
        
        //Permitir Selecionar todos os texto ao focar 
        FormatGeral.selecionarTudoAoFocar(txDinheiro);
        
        // When the field loses focus, the typed text is rewritten in normalised money format.
        txDinheiro.focusedProperty().addListener((obs, oldVal, newVal) -> 
        {
            if (!newVal)
            {
                ajustarValor();
            }
        });
    }
    
    private void ajustarValor()
    {
        try 
        {
            // With HALF_EVEN rounding, a parsed 10.005 becomes 10.00 and 10.015 becomes 10.02.
            // Negative results then become 0.
            BigDecimal valor = FormatGeral.parseDinheiro(txDinheiro.getText())
                    .setScale(2, RoundingMode.HALF_EVEN);

            if (valor.compareTo(BigDecimal.ZERO) < 0)
            {
                valor = BigDecimal.ZERO;
            }

            txDinheiro.setText(FormatGeral.formatoDinheiro(valor));
        } catch (Exception e)
        {
            // Unparseable text resets the field to zero and refocuses it with the text selected.
            txDinheiro.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
            FormatGeral.focarSelecionando(txDinheiro);
        }
    }
    
    private void registrarAtalhos()
    {
        Scene scene = stage.getScene();
        // An event filter runs before the focused control's own handlers. Consuming the event
        // keeps Enter or Escape from also reaching the text field or a button.
        scene.addEventFilter(KeyEvent.KEY_PRESSED, event -> 
        {
            if (event.getCode() == KeyCode.ESCAPE)
            {
                // Fecha a tela sem gravar valor.
                fechar();
                event.consume();
            } else if (event.getCode() == KeyCode.F1)
            {
                cancelar();
                event.consume();
            } else if (event.getCode() == KeyCode.F10)
            {
                // F10 only moves focus to the receive button. Leaving the text field this way
                // triggers ajustarValor through the focus listener.
                bReceber.requestFocus();
                event.consume();
            } else if (event.getCode() == KeyCode.ENTER)
            {
                // Enter parses the current text inside receber, so it does not depend on the
                // focus-loss adjustment having run.
                receber();
                event.consume();
            }
        });
    }
    
    private void receber()
    {
        try
        {
            // Grava o valor para ser usado pela tela que chamou esta janela.
            BigDecimal valor = FormatGeral.parseDinheiro(txDinheiro.getText())
                    .setScale(2, RoundingMode.HALF_EVEN);

            if (valor.compareTo(BigDecimal.ZERO) < 0)
            {
                valor = BigDecimal.ZERO;
            }

            if (resultado != null)
            {
                resultado.setValor(valor);
            }
            fechar();
        } catch (Exception e)
        {
            // On a parse failure the dialog stays open, the result is left untouched and the field
            // is reset to zero.
            txDinheiro.setText(FormatGeral.formatoDinheiro(BigDecimal.ZERO));
        }
    }
    
    private void cancelar()
    {
        if (resultado != null)
        {
            resultado.cancelar();
        }
        fechar();
    }
    
    private void fechar()
    {
        if (stage != null)
        {
            stage.close();
        }
        // Runs even when stage is null, so the flow is released whichever path closes the dialog.
        PdvContext.liberarFluxo();
        PdvContext.reativarJanela(retornoContexto);
    }
}
