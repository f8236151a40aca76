/*
 * Shows a warning window when the license is overdue and access has been blocked, and offers two
 * ways out: entering a manual access key or viewing the payment slips. The constructor builds the
 * whole window, sizes it to the scale of the screen that holds the owner, and shows it, so
 * creating an instance is enough to display it. Clicks go to `chaveManual` or `visualizarBoleto`.
 * Every close request is consumed and passed to the abstract `fechar()`, so the subclass alone
 * decides whether the window actually closes.
 */
package administrativo.licenca.legacy;

import administrativo.AdministrativoContext;

import norvotor.ui.responsivo.AlraRem;
import norvotor.ui.responsivo.AlraResponsivo;
import norvotor.ui.util.Alerta;
import norvotor.ui.util.JanelaAuxiliar;
import norvotor.ui.util.Tema;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

/**
 * Abstract only because of `fechar()`; a subclass must supply it, and its constructor body runs
 * after the window is already on screen.
 */
public abstract class PagamentoAtrasoBloqueado extends Stage
{

    private static final String FXML_LICENCA_SISTEMA = "/fxml/administrativo/licencasistema/admlicenca.fxml";
    /**
     * Base size in unscaled units; `AlraRem.rem` multiplies it by the screen scale in the
     * constructor.
     */
    private static final double LARGURA_BASE = 620.0;
    private static final double ALTURA_BASE = 420.0;

    private final Label lblMsg1 = new Label();
    private final Label lblMsg2 = new Label("bloqueado de maneira automática.");
    private final Label lblObs1 = new Label("* Caso tenha em mãos a chave de acesso manual, clique no botão abaixo");
    private final Label lblObs2 = new Label("* Caso necessite do boleto, ou deseje fazer um PIX ");
    private final Label lblPix = new Label("Pagamento PIX a liberação do sistema é realizada na hora");
    private final Label lblFone = new Label("Telefone e WhatsApp 0800 0000000");
    private final Label lblId = new Label();

    private final Button bChaveManual = new Button("Quero informar a chave Manual");
    private final Button bVisualizarBol = new Button("Visualizar o boleto");

    public PagamentoAtrasoBloqueado(Window donoJanela)
    {
        super();
        setTitle("Aviso");

        // With no owner the window gets no modality, but it is still kept always on top.
        if (donoJanela != null)
        {
            initOwner(donoJanela);
            initModality(Modality.WINDOW_MODAL);
        }
        setAlwaysOnTop(true);
        // The same scale value sizes the window here and is forced onto the root further down, so
        // the window and its content grow together.
        double escalaTelaPrincipal = escalaTelaPrincipal(donoJanela);
        setWidth(AlraRem.rem(escalaTelaPrincipal, LARGURA_BASE));
        setHeight(AlraRem.rem(escalaTelaPrincipal, ALTURA_BASE));

        Image icon = new Image(getClass().getResourceAsStream("/imagens/icone da janela.png"));
        getIcons().add(icon);

        // Only the wording changes: post-paid plans read "60" days, all others "6"; the shown code
        // does no blocking.
        String dias = AdministrativoContext.isPlanoPosPago() ? "60" : "6";
        lblMsg1.setText("A licença está vencida a mais de " + dias + " dias e o acesso foi temporariamente");
        lblId.setText("SEU ID SISTEMA: " + AdministrativoContext.idSistema);

        lblMsg1.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        lblMsg2.setStyle("-fx-font-size: 14px; -fx-font-weight: bold;");
        lblFone.setStyle("-fx-font-size: 18px; -fx-font-weight: bold;");
        lblObs1.setStyle("-fx-font-size: 14px; -fx-text-fill: #993333; -fx-font-weight: bold;");
        lblObs2.setStyle("-fx-font-size: 14px; -fx-text-fill: #993333; -fx-font-weight: bold;");
        lblPix.setStyle("-fx-font-size: 14px; -fx-text-fill: #993333; -fx-font-weight: bold;");
        lblId.setStyle("-fx-font-size: 14px; -fx-text-fill: #3333ff; -fx-font-weight: bold;");

        // As the default button, pressing Enter opens the manual key screen.
        bChaveManual.setDefaultButton(true);
        bChaveManual.getStyleClass().addAll("botao", "alra-largura-conteudo");
        bVisualizarBol.getStyleClass().addAll("botao", "alra-largura-conteudo");

        VBox box = new VBox(10, lblMsg1, lblMsg2, lblObs1, bChaveManual,
                lblObs2, bVisualizarBol, lblPix, lblFone, lblId);
        box.setAlignment(Pos.CENTER);
        box.setPadding(new Insets(20));

        BorderPane root = new BorderPane(box);
        root.setStyle("-fx-background-color: #ffcccc;");

        Scene scene = new Scene(root);
        Tema.aplicar(scene);
        setScene(scene);
        // The scale is forced on the root after the scene is attached, using the value computed
        // for the owner's screen rather than one the layout might pick for itself.
        AlraRem.definirEscalaForcada(root, escalaTelaPrincipal);
        AlraResponsivo.instalar(root);

        bChaveManual.setOnAction(e -> chaveManual());
        bVisualizarBol.setOnAction(e -> visualizarBoleto());

        // Consuming the event stops the platform from closing the window; if `fechar()` does not
        // call `close()` or `hide()`, the window stays open.
        setOnCloseRequest(ev -> {
            ev.consume();
            fechar();
        });

        // `show()` does not block, so the constructor returns while the window is still open.
        centerOnScreen();
        show();
    }

    /**
     * Picks the first screen that overlaps the owner's bounds, or the primary screen when there is
     * no owner or no screen matches. Width and height are raised to at least 1 so an owner of zero
     * size still gives a valid rectangle. Visual bounds leave out areas such as the taskbar.
     */
    private static double escalaTelaPrincipal(Window donoJanela)
    {
        javafx.stage.Screen tela = donoJanela == null
                ? javafx.stage.Screen.getPrimary()
                : javafx.stage.Screen.getScreensForRectangle(
                        donoJanela.getX(),
                        donoJanela.getY(),
                        Math.max(1, donoJanela.getWidth()),
                        Math.max(1, donoJanela.getHeight())).stream().findFirst().orElse(javafx.stage.Screen.getPrimary());
        Rectangle2D area = tela.getVisualBounds();
        return AlraRem.escalaTelaPrincipal(area.getWidth(), area.getHeight());
    }

    public abstract void fechar();

    /**
     * Opens the license FXML in an auxiliary window owned by this stage; any failure, including
     * FXML load errors, is shown as an alert with the exception message.
     */
    private void chaveManual()
    {
        try
        {
            new JanelaAuxiliar(this).showComPerfilTelaPrincipal(
                    "Licença do sistema",
                    FXML_LICENCA_SISTEMA,
                    null);
        }
        catch (Exception e)
        {
            Alerta.mostrarAlerta(this, "Não foi possível abrir a licença do sistema.\n" + e.getMessage());
        }
    }

    private void visualizarBoleto()
    {
        // `VisualizarBoleto` shows itself in its constructor, so there is no need to keep the
        // instance.
        new VisualizarBoleto(this);
    }
}
