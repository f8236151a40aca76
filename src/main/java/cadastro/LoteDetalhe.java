/*
 * Swing form that creates or edits one lot of a product and saves it through
 * LoteQuantidadeEntradaService. The constructor builds and shows the window at once. A caller may
 * then call alter to load an existing lot, or reconciliar to change the mode, before the user
 * presses Save. salvar reads the fields, calls salvarNovo or atualizar depending on whether idLote
 * was set, closes the window and then runs the subclass's apos. Both the close button and a
 * successful save go through fechar, which re-enables origem.
 */
package cadastro;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import norvotor.ui.util.Valor;

import obdevia.model.LoteQuantidadeEntrada;
import obdevia.service.LoteQuantidadeEntradaService;
import obdevia.service.ModoAjusteLote;

/**
 * Cadastro ou alteração de um lote do produto, com a origem desabilitada enquanto aberta. Depois
 * de gravar executa apos.
 */
public abstract class LoteDetalhe extends JFrame {

    /**
     * The same pattern fills the default dates and parses the typed dates, so input must be
     * exactly dd/MM/yyyy.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

    private final JFrame origem;
    private final int idProduto;
    /**
     * Null means a new lot. alter sets it, and salvar then chooses the update path.
     */
    private Integer idLote;
    /**
     * Once reconciliar is called, this mode and the motive text stay replaced for the rest of this
     * window's life.
     */
    private ModoAjusteLote modo = ModoAjusteLote.AJUSTAR_ESTOQUE;
    private final JTextField txLote = new JTextField();
    private final JTextField txQuantidadeInicial = new JTextField("0");
    private final JTextField txQuantidadeAtual = new JTextField("0");
    /**
     * Both dates start as today's date.
     */
    private final JTextField txFabricacao = new JTextField(LocalDate.now().format(DATA));
    private final JTextField txValidade = new JTextField(LocalDate.now().format(DATA));
    private final JTextField txMotivo = new JTextField("AJUSTE DE LOTE");

    public LoteDetalhe(JFrame origem, String idProduto) {
        super("Lote do produto");
        this.origem = origem;
        // The id is parsed once here. A non-numeric id throws before any component is built.
        this.idProduto = Integer.parseInt(idProduto.trim());
        JPanel campos = new JPanel(new GridLayout(0, 2, 6, 6));
        campos.add(new JLabel("Lote"));
        campos.add(txLote);
        campos.add(new JLabel("Quantidade inicial"));
        campos.add(txQuantidadeInicial);
        campos.add(new JLabel("Quantidade atual"));
        campos.add(txQuantidadeAtual);
        campos.add(new JLabel("Fabricação (dd/mm/aaaa)"));
        campos.add(txFabricacao);
        campos.add(new JLabel("Validade (dd/mm/aaaa)"));
        campos.add(txValidade);
        campos.add(new JLabel("Motivo"));
        campos.add(txMotivo);
        JButton btSalvar = new JButton("Salvar");
        btSalvar.addActionListener(e -> salvar());
        JPanel botoes = new JPanel();
        botoes.add(btSalvar);
        add(campos, BorderLayout.CENTER);
        add(botoes, BorderLayout.SOUTH);
        // The window listener below closes the window, so origem is re-enabled even when the user
        // closes without saving.
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                fechar();
            }
        });
        setSize(480, 300);
        setLocationRelativeTo(origem);
        setVisible(true);
    }

    /**
     * Executado depois de o lote ser gravado.
     */
    public abstract void apos();

    /**
     * O lote passa a acertar o saldo já existente do produto, sem novo ajuste de estoque.
     */
    public void reconciliar() {
        modo = ModoAjusteLote.RECONCILIAR_SALDO_EXISTENTE;
        txMotivo.setText("RECONCILIACAO ENTRE ESTOQUE E LOTES");
    }

    /**
     * Abre o lote existente para alteração; as datas vêm como dd/MM/aaaa.
     */
    public void alter(String lote, BigDecimal quantidadeInicial, BigDecimal quantidadeAtual, String validade,
            String id, String fabricacao) {
        // id must be an integer string. Setting it switches salvar to atualizar.
        idLote = Integer.valueOf(id.trim());
        txLote.setText(lote);
        txQuantidadeInicial.setText(Valor.formataQuantidade(quantidadeInicial));
        txQuantidadeAtual.setText(Valor.formataQuantidade(quantidadeAtual));
        txValidade.setText(validade);
        txFabricacao.setText(fabricacao);
    }

    private void salvar() {
        try {
            LoteQuantidadeEntrada lote = new LoteQuantidadeEntrada();
            lote.setIdProduto(idProduto);
            // Lot numbers are stored trimmed and in upper case.
            lote.setLote(txLote.getText().trim().toUpperCase());
            lote.setQuantidadeInicial(Valor.parseValor(txQuantidadeInicial.getText()));
            lote.setQuantidadeAtual(Valor.parseValor(txQuantidadeAtual.getText()));
            // An unparsable date throws here and is caught below. Nothing is saved and the window
            // stays open for correction.
            lote.setFabricacao(LocalDate.parse(txFabricacao.getText().trim(), DATA));
            lote.setValidade(LocalDate.parse(txValidade.getText().trim(), DATA));
            LoteQuantidadeEntradaService service = new LoteQuantidadeEntradaService();
            if (idLote == null) {
                service.salvarNovo(idProduto, lote, modo, txMotivo.getText().trim());
            } else {
                lote.setIdLote(idLote);
                service.atualizar(lote, modo, txMotivo.getText().trim());
            }
            // fechar runs before apos, so origem is already enabled and in front when the callback
            // runs. If the service throws, neither of them runs.
            fechar();
            apos();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }

    private void fechar() {
        dispose();
        // Nothing in this class disables origem. This call enables it and brings it to the front
        // on every closing path.
        origem.setEnabled(true);
        origem.toFront();
    }
}
