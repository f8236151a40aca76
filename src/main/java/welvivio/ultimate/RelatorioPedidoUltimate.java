/*
 * Shows a Swing report of orders from every unit in the same rel_ultimate group as the unit whose
 * chave is WelvivioContext.idSistema, for a chosen date range and an optional store. The
 * constructor builds the form and sets the range to the last month, then fills the store combo,
 * hides columns and applies the theme colours. GERAR RELATÓRIO runs carregar, which rebuilds
 * TabelaPrincipal from rel_pedido and writes per-status and per-payment totals into the summary
 * fields. The filter box puts a row sorter over the loaded rows, a double click or the Detalhe
 * menu opens a row's hidden XML column, and EXPORTAR EXCEL writes the loaded model to an .xls file
 * with Apache POI. Column indexes 0 to 22 are shared by carregar, colunas, filtrado, detalhe and
 * ExportarPlanilha, so a column change must be made in all of them.
 */
package welvivio.ultimate;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;

import com.toedter.calendar.JDateChooser;

import conexao.conexaoWelviVio;

import core.model.AppContext;
import core.model.SegmentoRegra;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.PatternSyntaxException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.RowFilter;
import javax.swing.border.TitledBorder;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import welvivio.WelvivioContext;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.Row;

/**
 * Frame for the order report. It holds its rows in TabelaPrincipal's DefaultTableModel. Two panels
 * take turns inside PainelCentral: PainelPrincipal has the filters, table and totals, and
 * PainelSegunda has a list and a VOLTAR button.
 */
public class RelatorioPedidoUltimate extends JFrame {

    /**
     * The same DefaultTableModel that initComponents installed in TabelaPrincipal. It is cast in
     * the constructor, so the designer model must remain a DefaultTableModel. carregar and deletar
     * write to it, and ExportarPlanilha reads it in model order.
     */
    private final DefaultTableModel modelPrincipal;
    /**
     * List model that the constructor sets on tabela, the JList shown in PainelSegunda.
     */
    private final DefaultListModel modelExibeDetalhe;

    /**
     * One shared formatter that formatDinheiro uses for every money cell carregar puts in the
     * table.
     */
    private static final DecimalFormat FORMATO_DINHEIRO = criarFormatoDinheiro();

    /* Formato monetário com vírgula decimal e prefixo R$, criado uma única vez
       e reutilizado em toda a tela. */
    private static DecimalFormat criarFormatoDinheiro() {
        // Takes the default locale's symbols and overrides only the decimal separator. The pattern
        // has no grouping, so the grouping symbol never shows up.
        DecimalFormatSymbols virgula = DecimalFormatSymbols.getInstance();
        virgula.setDecimalSeparator(',');
        // "R$ " is literal text and "0.00" keeps two decimals. Example: 1234.5 formats as "R$
        // 1234,50" and 0 formats as "R$ 0,00".
        return new DecimalFormat("R$ 0.00", virgula);
    }

    /**
     * Turns a BigDecimal from the query into the text stored in the table. The same text is later
     * parsed back with tirarCifrao in ExportarPlanilha, so the two must agree on the format.
     */
    private static String formatDinheiro(BigDecimal valor) {
        return FORMATO_DINHEIRO.format(valor);
    }

    /**
     * Order matters here. initComponents has to run first, because every widget used below,
     * including TabelaPrincipal's model, is created there. colunas and tema run after it so that
     * they override the designer's widths and colours.
     */
    public RelatorioPedidoUltimate() {

        initComponents();
        // Both date choosers show day/month/year. The quotes make the slashes literal characters.
        txData.setDateFormatString("dd'/'MM'/'yyyy");
        txData1.setDateFormatString("dd'/'MM'/'yyyy");
        URL url = getClass().getResource("/imagens/icone da janela.png");
        Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
        this.setIconImage(iconeTitulo);
        this.setExtendedState(JFrame.MAXIMIZED_BOTH);
        // initComponents sets DO_NOTHING_ON_CLOSE, so this listener is what actually closes the
        // frame. It disposes the frame rather than exiting the application.
        this.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dispose();
            }
        });
        //data atual
        Date agora = new Date();
        // The end of the default range is today.
        txData1.setDate(agora);
        // diminuir um mes
        Calendar calendario = Calendar.getInstance();
        calendario.setTime(agora);
        // The start of the default range is one calendar month earlier. Example: an end date of
        // 31/03 gives a start date of 28/02 or 29/02, because Calendar clamps the day to the
        // shorter month.
        calendario.add(Calendar.MONTH, -1);
        agora = calendario.getTime();
        txData.setDate(agora);
        // This cast relies on initComponents having installed a DefaultTableModel, which it does
        // through an anonymous subclass.
        modelPrincipal = (DefaultTableModel) TabelaPrincipal.getModel();
        modelExibeDetalhe = new DefaultListModel();
        tabela.setModel(modelExibeDetalhe);

        lojas();
        colunas();
        tema();
        // The last step hands the finished frame to WelvivioContext.exibirNaFrente.
        WelvivioContext.exibirNaFrente(this);
    }

    private void lojas() {
        try (conexaoWelviVio cx = new conexaoWelviVio()) {
            // The chave is bound as a parameter. The subquery must return a single
            // id_grupo_ultimate for the outer comparison to work.
            PreparedStatement ps = cx.conexao.prepareStatement("select obs from rel_ultimate  where id_grupo_ultimate = (select id_grupo_ultimate  from rel_ultimate where chave = ?) order by obs");
            ps.setString(1, WelvivioContext.idSistema);
            cx.rs = ps.executeQuery();
            while (cx.rs.next()) {
                cbLoja.addItem(cx.rs.getString("obs"));
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sets the column widths of TabelaPrincipal. With AUTO_RESIZE_OFF, columns whose minimum,
     * preferred and maximum widths are all 0 stay invisible, but their data stays in the model, so
     * filtrado, detalhe and ExportarPlanilha can still read them. Columns 8–13 and 16–18 keep the
     * JTable default widths.
     */
    private void colunas() {
        TableColumnModel colunaModelo = TabelaPrincipal.getColumnModel();
        colunaModelo.getColumn(0).setMinWidth(0);
        colunaModelo.getColumn(0).setPreferredWidth(100);
        colunaModelo.getColumn(0).setMaxWidth(300);

        // The Comanda column (index 1) is visible only when the business segment uses comandas.
        // ExportarPlanilha makes the same usaComanda check, so the sheet includes that column in
        // the same cases.
        if (!usaComanda()) {

        // A zero maximum width hides Comanda. A zero minimum width alone would not, because the
        // preferred width would still apply.
        colunaModelo.getColumn(1).setMinWidth(0);
        colunaModelo.getColumn(1).setPreferredWidth(0);
        colunaModelo.getColumn(1).setMaxWidth(0);

        }

        // Status gets extra room because its texts, such as "PEDIDO FATURADO CANC", are the
        // longest in the fixed columns.
        colunaModelo.getColumn(2).setMinWidth(0);
        colunaModelo.getColumn(2).setPreferredWidth(170);
        colunaModelo.getColumn(2).setMaxWidth(300);

        colunaModelo.getColumn(3).setMinWidth(0);
        colunaModelo.getColumn(3).setPreferredWidth(100);
        colunaModelo.getColumn(3).setMaxWidth(300);

        colunaModelo.getColumn(4).setMinWidth(0);
        colunaModelo.getColumn(4).setPreferredWidth(100);
        colunaModelo.getColumn(4).setMaxWidth(300);

        //oculto
        colunaModelo.getColumn(5).setMinWidth(0);
        // Columns 5 to 7 hold Funcionário, Responsável and the XML used by detalhe. All three are
        // hidden the same way, with zero widths.
        colunaModelo.getColumn(5).setPreferredWidth(0);
        colunaModelo.getColumn(5).setMaxWidth(0);

        colunaModelo.getColumn(6).setMinWidth(0);
        colunaModelo.getColumn(6).setPreferredWidth(0);
        colunaModelo.getColumn(6).setMaxWidth(0);

        colunaModelo.getColumn(7).setMinWidth(0);
        colunaModelo.getColumn(7).setPreferredWidth(0);
        colunaModelo.getColumn(7).setMaxWidth(0);

        // NFCe and Vendedor (14 and 15) are hidden in the table but are still exported.
        colunaModelo.getColumn(14).setMinWidth(0);
        colunaModelo.getColumn(14).setPreferredWidth(0);
        colunaModelo.getColumn(14).setMaxWidth(0);

        colunaModelo.getColumn(15).setMinWidth(0);
        colunaModelo.getColumn(15).setPreferredWidth(0);
        colunaModelo.getColumn(15).setMaxWidth(0);

        // Cliente, CPF/CNPJ and Placa (19 to 21) are hidden. filtrado still matches against 19 and
        // 20.
        colunaModelo.getColumn(19).setMinWidth(0);
        colunaModelo.getColumn(19).setPreferredWidth(0);
        colunaModelo.getColumn(19).setMaxWidth(0);

        colunaModelo.getColumn(20).setMinWidth(0);
        colunaModelo.getColumn(20).setPreferredWidth(0);
        colunaModelo.getColumn(20).setMaxWidth(0);

        colunaModelo.getColumn(21).setMinWidth(0);
        colunaModelo.getColumn(21).setPreferredWidth(0);
        colunaModelo.getColumn(21).setMaxWidth(0);

        colunaModelo.getColumn(22).setMinWidth(0);
        // Loja (22) is the store name from rel_ultimate.obs. It is wider than the other visible
        // columns, and it is the only column the table model allows to be edited.
        colunaModelo.getColumn(22).setPreferredWidth(200);
        colunaModelo.getColumn(22).setMaxWidth(500);

    }

    /**
     * Asks SegmentoRegra whether AppContext.tipoRamoAtividade uses comandas. colunas and
     * ExportarPlanilha both depend on this answer, so it decides whether column 1 is shown and
     * exported.
     */
    private boolean usaComanda() { return SegmentoRegra.usaComanda(AppContext.tipoRamoAtividade); }

    /**
     * This applies the colours held in WelvivioContext. It runs after initComponents, so it
     * replaces the designer colours, e.g. jPanel1's grey.
     */
    private void tema() {
        jPanel1.setBackground(WelvivioContext.corDestaque);

        // The inner panels, including the totals boxes jPanel2 and jPanel3, share the inner
        // colour. The filter bar alone keeps the accent colour.
        PainelPrincipal.setBackground(WelvivioContext.corInterno);
        jPanel2.setBackground(WelvivioContext.corInterno);
        PainelSegunda.setBackground(WelvivioContext.corInterno);
        jPanel3.setBackground(WelvivioContext.corInterno);

        // The heading label on the second card gets the theme's text colour.
        txTexto.setForeground(WelvivioContext.corLetra1);

        //cor do card fundo
        r1.setBackground(WelvivioContext.corDestaque);
        // The sort radio buttons sit on jPanel1, so they take the accent colour to blend in with
        // it.
        r2.setBackground(WelvivioContext.corDestaque);
        r3.setBackground(WelvivioContext.corDestaque);
        r4.setBackground(WelvivioContext.corDestaque);
        r5.setBackground(WelvivioContext.corDestaque);
        r6.setBackground(WelvivioContext.corDestaque);
        r7.setBackground(WelvivioContext.corDestaque);
        r8.setBackground(WelvivioContext.corDestaque);
        r9.setBackground(WelvivioContext.corDestaque);
        r10.setBackground(WelvivioContext.corDestaque);
        r11.setBackground(WelvivioContext.corDestaque);
    }

    /**
     * Shows the report card. PainelCentral uses a CardLayout, and after removeAll it holds only
     * this panel, so the panel is the visible card. revalidate then lays it out again.
     */
    private void painelPrincipal() {
        PainelCentral.removeAll();
        PainelCentral.add(PainelPrincipal);
        PainelCentral.repaint();
        PainelCentral.revalidate();
    }

    /**
     * Shows the list card the same way, by clearing PainelCentral and adding PainelSegunda as its
     * only child.
     */
    private void painelSegundario() {
        PainelCentral.removeAll();
        PainelCentral.add(PainelSegunda);
        PainelCentral.repaint();
        PainelCentral.revalidate();
    }

    /**
     * Looks up tbl_funcionario by the store name chosen in cbLoja and returns an SQL fragment to
     * append to a where clause. Example: a matching id_funcionario of 12 gives " and
     * id_funcionario =12". No match, or an SQLException while reading, gives " ", which leaves the
     * query unchanged.
     */
    private String filtroFuncionario(conexaoWelviVio cx) {
        // Single quotes in the name are doubled so that they stay inside the SQL string literal.
        // The result is then read through cx.rs.
        cx.codSQL("select * from tbl_funcionario where nome = '" + String.valueOf(cbLoja.getSelectedItem()).replace("'", "''") + "'");
        try {
            if (cx.rs.next()) {
                return " and id_funcionario =" + cx.rs.getString("id_funcionario");
            } else {
                return " ";
            }
        } catch (SQLException e) {
            return " ";
        }
    }

    /**
     * Empties the table by removing row 0 once for each row counted at the start. Example: with 3
     * rows, three removeRow(0) calls leave 0 rows.
     */
    private void deletar() {
        int linha = modelPrincipal.getRowCount();
        for (int i = 0; i < linha; i++) {
            // The loop always removes index 0, because the remaining rows shift up after each
            // removal. Removing index i would skip rows.
            modelPrincipal.removeRow(0);
        }
    }

    /**
     * Rebuilds the report. It clears the table, runs one query to collect the group's id_ultimate
     * values and a second to load the orders, then adds up the counts and totals per status and
     * per payment type. Each row's cells are written by index using linha. Any exception ends the
     * load, shows its message, and leaves the rows added before it. The method returns true in
     * every case.
     */
    private boolean carregar() {
        try (conexaoWelviVio cx = new conexaoWelviVio()) {
            String filtroLoja = "";
            if (cbLoja.getSelectedIndex() != 0) {
                // verificar
                filtroLoja = " and rel_ultimate.obs = '" + String.valueOf(cbLoja.getSelectedItem()).replace("'", "''") + "'";
            }

            // The table is cleared before linha starts at 0, so that linha matches the index of
            // each new row in modelPrincipal.
            deletar();
            int linha = 0;

            // Number of rows per status. These counts become the prefixes in the border titles of
            // the summary fields.
            int vOrcamento = 0;
            int vOrcamentoCanc = 0;
            int vPedidoAberto = 0;
            int vPedidoAbertoCanc = 0;
            int vPedidoFaturado = 0;
            int vPedidoFaturadoCanc = 0;

            // Sum of valorliq per status, shown in jPanel2.
            BigDecimal bOrcamento = BigDecimal.ZERO;
            BigDecimal bOrcamentoCanc = BigDecimal.ZERO;
            BigDecimal bPedidoAberto = BigDecimal.ZERO;
            BigDecimal bPedidoAbertoCanc = BigDecimal.ZERO;
            BigDecimal bPedidoFaturado = BigDecimal.ZERO;
            BigDecimal bPedidoFaturadoCanc = BigDecimal.ZERO;

            // Sum of each payment column over all loaded rows, whatever their status, shown in
            // jPanel3.
            BigDecimal bDinheiro = BigDecimal.ZERO;
            BigDecimal bDebito = BigDecimal.ZERO;
            BigDecimal bCredito = BigDecimal.ZERO;
            BigDecimal bVA = BigDecimal.ZERO;
            BigDecimal bCheque = BigDecimal.ZERO;
            BigDecimal bCrediario = BigDecimal.ZERO;

            // The upper bound is the day after the end date. Combined with the 04:00 times below,
            // the range runs from 04:00 on the start date to 04:00 the day after the end date.
            // Example: 01/03 to 31/03 covers 01/03 04:00 through 01/04 04:00.
            Calendar diaAposFim = txData1.getCalendar();
            diaAposFim.add(Calendar.DATE, 1);

            // Default order. The radio buttons r10 (Vendedor) and r11 (Cliente) have no case
            // below, so they keep this order.
            String ordernar = "id_pedido desc";

            // The buttonGroup lets only one of r1–r9 be selected at a time, so at most one of
            // these assignments applies. Example: with r3 selected, the query ends "order by
            // valorliq desc".
            if (r1.isSelected()) {
                ordernar = "id_pedido desc";
            }
            if (r2.isSelected()) {
                ordernar = "rel_pedido.datahora desc";
            }
            if (r3.isSelected()) {
                ordernar = "valorliq desc";
            }
            if (r4.isSelected()) {
                ordernar = "dinheiro1 desc";
            }
            if (r5.isSelected()) {
                ordernar = "cartaodebito desc";
            }
            if (r6.isSelected()) {
                ordernar = "cartaocredito desc";
            }
            if (r7.isSelected()) {
                ordernar = "cartaovr desc";
            }
            if (r8.isSelected()) {
                ordernar = "cheque1 desc";
            }
            if (r9.isSelected()) {
                ordernar = "fiado desc";
            }

            String sql_id_grupo_ultimate = "";

            // This collects every id_ultimate in the group of the unit whose chave equals
            // WelvivioContext.idSistema. Example: ids 3 and 7 produce " or
            // rel_pedido.id_ultimate =3 or rel_pedido.id_ultimate =7". The loop must finish before
            // the next codSQL, since both read through cx.rs.
            cx.codSQL("select id_ultimate from rel_ultimate where id_grupo_ultimate = (select id_grupo_ultimate from rel_ultimate where chave  = '"+WelvivioContext.idSistema+"')");
            // Each id adds one more OR term to the clause that starts with id_ultimate = -1. If
            // the group has no ids, the clause is just that first comparison.
            while ( cx.rs.next() ) {
                sql_id_grupo_ultimate = sql_id_grupo_ultimate + " or rel_pedido.id_ultimate =" + cx.rs.getString("id_ultimate");
            }

            // Picks the orders of the group's units within the date window, plus the store filter
            // when one is set. The inner join brings in rel_ultimate.obs for the Loja column. The
            // sort column chosen above is appended last.
            cx.codSQL("select mesa, status, dinheiro1, fiado, cheque1, cartaodebito, cartaodebito, " +
            " descontor, acrescimor, valorbruto, cartaocredito , cartaovr,rel_pedido.valorliq, rel_ultimate.obs, id_pedido, rel_pedido.datahora, rel_pedido.xml  from rel_pedido " +
            " inner join rel_ultimate on rel_ultimate.id_ultimate =  rel_pedido.id_ultimate  " +
            " where (rel_pedido.id_ultimate = -1 " + sql_id_grupo_ultimate + ") and  datahora >= '" + Datas.dataBanco(txData.getDate())
            + " 04:00' and datahora <= '" + Datas.dataBanco(diaAposFim.getTime()) + " 04:00' " + filtroLoja + " order by " + ordernar);

            // Handles one order per result row. The payment totals are added first, then a table
            // row is filled from the same result row.
            while (cx.rs.next()) {

                BigDecimal pgDinheiro = cx.rs.getBigDecimal("dinheiro1");
                // BigDecimal.add needs a non-null value. A NULL payment column makes it throw, and
                // the load stops in the catch below with the rows added so far.
                bDinheiro = bDinheiro.add(cx.rs.getBigDecimal("dinheiro1"));
                BigDecimal pgPospago = cx.rs.getBigDecimal("fiado");
                bCrediario = bCrediario.add(pgPospago);
                BigDecimal pgCheque = cx.rs.getBigDecimal("cheque1");
                bCheque = bCheque.add(pgCheque);
                BigDecimal pgDebito = cx.rs.getBigDecimal("cartaodebito");
                bDebito = bDebito.add(cx.rs.getBigDecimal("cartaodebito"));
                BigDecimal pgCredito = cx.rs.getBigDecimal("cartaocredito");
                bCredito = bCredito.add(pgCredito);
                BigDecimal pgVA = cx.rs.getBigDecimal("cartaovr");
                bVA = bVA.add(pgVA);

                BigDecimal desconto = cx.rs.getBigDecimal("descontor");
                BigDecimal acrescimo = cx.rs.getBigDecimal("acrescimor");
                BigDecimal valorbruto = cx.rs.getBigDecimal("valorbruto");


                // An empty array is enough, because DefaultTableModel pads a new row to the column
                // count with nulls. Columns that are never set below (5, 6, 14, 15, 19, 20, 21)
                // stay null.
                Object[] obj = new Object[0];
                modelPrincipal.addRow(obj);
                // Column 0 keeps the order number as a String. ExportarPlanilha parses this text
                // back into a number.
                modelPrincipal.setValueAt(cx.rs.getString("id_pedido"), linha, 0);
                modelPrincipal.setValueAt(cx.rs.getString("mesa"), linha, 1);

                //status
                String stat = cx.rs.getString("status");
                // valorliq goes into the status total chosen by the switch below and into the
                // Valor Líquido column.
                BigDecimal valor = cx.rs.getBigDecimal("valorliq");

                // Maps the numeric status codes to labels and to their counters. A null status
                // makes the switch throw, and the load stops in the catch.
                switch (stat) {
                    case "1":
                        modelPrincipal.setValueAt("ORÇAMENTO", linha, 2);
                        bOrcamento = bOrcamento.add(valor);
                        vOrcamento++;
                        break;
                    case "2":
                        modelPrincipal.setValueAt("PEDIDO ABERTO", linha, 2);
                        bPedidoAberto = bPedidoAberto.add(valor);
                        vPedidoAberto++;
                        break;
                    case "3":
                        modelPrincipal.setValueAt("PEDIDO FATURADO", linha, 2);
                        bPedidoFaturado = bPedidoFaturado.add(valor);
                        vPedidoFaturado++;
                        break;
                    case "4":
                        modelPrincipal.setValueAt("PEDIDO FATURADO CANC", linha, 2);
                        bPedidoFaturadoCanc = bPedidoFaturadoCanc.add(valor);
                        vPedidoFaturadoCanc++;
                        break;
                    case "5":
                        modelPrincipal.setValueAt("ORÇAMENTO CANCELADO", linha, 2);
                        bOrcamentoCanc = bOrcamentoCanc.add(valor);
                        vOrcamentoCanc++;
                        break;
                    case "6":
                        // Status 6 adds its value to the faturado total but does not raise the
                        // faturado count. Example: a status-3 row of 10.00 and a status-6 row of
                        // 4.00 give a total of 14.00 and a count of 1.
                        modelPrincipal.setValueAt("ESTORNO PRODUTO", linha, 2);
                        bPedidoFaturado = bPedidoFaturado.add(valor);
                        break;
                    case "7":
                        modelPrincipal.setValueAt("PEDIDO ABERTO CANC", linha, 2);
                        bPedidoAbertoCanc = bPedidoAbertoCanc.add(valor);
                        vPedidoAbertoCanc++;
                        break;
                    default:
                        // An unknown code is shown as its raw text and is left out of every status
                        // total and count.
                        modelPrincipal.setValueAt(cx.rs.getString("status"), linha, 2);
                        break;
                }

                // Shows the timestamp as text formatted by Datas.getDataHoraViewV. The export
                // copies this text as it is, not as a date.
                modelPrincipal.setValueAt(Datas.getDataHoraViewV().format(cx.rs.getTimestamp("datahora")), linha, 3);
                modelPrincipal.setValueAt(formatDinheiro(valor), linha, 4);
                // Column 7 is hidden by colunas. detalhe reads it to show the order's document.
                modelPrincipal.setValueAt(cx.rs.getString("xml"), linha, 7); //oculto

                // Payment cells are stored as formatted text, for example "R$ 25,00". This text is
                // what the filter sees and what the export parses back.
                modelPrincipal.setValueAt(formatDinheiro(pgDinheiro), linha, 8);
                modelPrincipal.setValueAt(formatDinheiro(pgDebito), linha, 9);
                modelPrincipal.setValueAt(formatDinheiro(pgCredito), linha, 10);
                modelPrincipal.setValueAt(formatDinheiro(pgVA), linha, 11);
                modelPrincipal.setValueAt(formatDinheiro(pgCheque), linha, 12);
                modelPrincipal.setValueAt(formatDinheiro(pgPospago), linha, 13);
                modelPrincipal.setValueAt(formatDinheiro(desconto), linha, 16);
                modelPrincipal.setValueAt(formatDinheiro(acrescimo), linha, 17);
                modelPrincipal.setValueAt(formatDinheiro(valorbruto), linha, 18);

                // rel_ultimate.obs fills the Loja column, which is the same text offered by
                // cbLoja.
                modelPrincipal.setValueAt(cx.rs.getString("obs"), linha, 22);

                // Moves linha to the index of the next row that addRow will append.
                linha++;
            }

            // The fields' own "¤#,##0.00" formatter displays these totals, so the currency symbol
            // comes from the locale, unlike the table cells.
            txOrcamento.setValue(bOrcamento);
            txOrcamentoCanc.setValue(bOrcamentoCanc);
            txPedidoAberto.setValue(bPedidoAberto);
            txPedidoAbertoCanc.setValue(bPedidoAbertoCanc);
            txPedidoFaturado.setValue(bPedidoFaturado);
            txPedidoFaturadoCanc.setValue(bPedidoFaturadoCanc);

            txDebito.setValue(bDebito);
            txCheque.setValue(bCheque);
            txDinheiro.setValue(bDinheiro);
            txVR.setValue(bVA);
            txCredito.setValue(bCredito);
            txCrediario.setValue(bCrediario);

            // The border title is rebuilt on every load so that it carries the count. Example: 3
            // status-1 rows give the title "3 -Orçamento".
            txOrcamento.setBorder(new TitledBorder(vOrcamento + " -Orçamento"));
            txOrcamentoCanc.setBorder(new TitledBorder(vOrcamentoCanc + " -Orçamento Canc"));
            txPedidoAberto.setBorder(new TitledBorder(vPedidoAberto + " -Pedido Aberto"));
            txPedidoAbertoCanc.setBorder(new TitledBorder(vPedidoAbertoCanc + " -Pedido Abert Canc"));
            txPedidoFaturado.setBorder(new TitledBorder(vPedidoFaturado + " -Pedido Faturado"));
            txPedidoFaturadoCanc.setBorder(new TitledBorder(vPedidoFaturadoCanc + " -Pedido Fatur Canc"));

        } catch (Exception e) {
            // Failures go both to stderr and to a dialog. The table keeps the rows loaded before
            // the failure.
            System.err.println(e.getMessage());
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
        return true;
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Generated by the form designer. The component names and column order set here are the
        // ones the rest of the class refers to by index.
        jPopupMenu1 = new JPopupMenu();
        jMenuItem1 = new JMenuItem();
        buttonGroup1 = new ButtonGroup();
        PainelCentral = new JPanel();
        PainelPrincipal = new JPanel();
        jScrollPane2 = new JScrollPane();
        TabelaPrincipal = new JTable();
        jPanel1 = new JPanel();
        bGerar = new JButton();
        txData = new JDateChooser();
        txData1 = new JDateChooser();
        cbLoja = new JComboBox<>();
        jLabel7 = new JLabel();
        jLabel8 = new JLabel();
        jButton1 = new JButton();
        jLabel9 = new JLabel();
        jLabel10 = new JLabel();
        txFiltro = new JTextField();
        jLabel4 = new JLabel();
        r1 = new JRadioButton();
        r2 = new JRadioButton();
        r3 = new JRadioButton();
        r4 = new JRadioButton();
        r5 = new JRadioButton();
        r6 = new JRadioButton();
        r7 = new JRadioButton();
        r8 = new JRadioButton();
        r9 = new JRadioButton();
        r10 = new JRadioButton();
        r11 = new JRadioButton();
        jPanel2 = new JPanel();
        txPedidoAberto = new JFormattedTextField();
        txPedidoAbertoCanc = new JFormattedTextField();
        txOrcamento = new JFormattedTextField();
        txOrcamentoCanc = new JFormattedTextField();
        txPedidoFaturado = new JFormattedTextField();
        txPedidoFaturadoCanc = new JFormattedTextField();
        jPanel3 = new JPanel();
        txDinheiro = new JFormattedTextField();
        txVR = new JFormattedTextField();
        txDebito = new JFormattedTextField();
        txCheque = new JFormattedTextField();
        txCredito = new JFormattedTextField();
        txCrediario = new JFormattedTextField();
        PainelSegunda = new JPanel();
        jScrollPane1 = new JScrollPane();
        tabela = new JList<>();
        jButton3 = new JButton();
        txTexto = new JLabel();

        jMenuItem1.setText("Detalhe");
        jMenuItem1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItem1ActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItem1);

        // Clicking the window close button does nothing by itself. The WindowAdapter added in the
        // constructor disposes the frame instead.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("Pedidos");

        // CardLayout shows one child of PainelCentral at a time. painelPrincipal and
        // painelSegundario switch between the two cards by removing all children and adding one.
        PainelCentral.setLayout(new CardLayout());

        // Defines 23 columns, indexed 0 to 22. carregar, colunas, filtrado, detalhe and
        // ExportarPlanilha all use these positions, so the order must not change.
        TabelaPrincipal.setModel(new DefaultTableModel(
            new Object [][] {

            },
            new String [] {
                "Número", "Comanda", "Status", "Data hora", "Valor Líquido", "Funcionário", "Responsável", "XML impressão", "Dinheiro", "Débito", "Crédito", "VR e VA", "Banco", "Crediário", "NFCe", "Vendedor", "Desconto", "Acréscimo", "Valor Bruto", "Cliente", "CPF/CNPJ", "Placa", "Loja"
            }
        ) {
            // Only index 22 (Loja) is true, so a user can edit only the Loja cells. Edits change
            // just the table model, not the database.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, false, true
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        // With auto-resize off, JTable keeps the widths set by colunas, including the zero widths,
        // and scrolls sideways instead of shrinking the columns.
        TabelaPrincipal.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        // Right-clicking shows the Detalhe menu. TabelaPrincipalMousePressed first selects the row
        // under the pointer so that detalhe acts on that row.
        TabelaPrincipal.setComponentPopupMenu(jPopupMenu1);
        TabelaPrincipal.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                TabelaPrincipalMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                TabelaPrincipalMousePressed(evt);
            }
        });
        jScrollPane2.setViewportView(TabelaPrincipal);

        jPanel1.setBackground(new Color(204, 204, 204));
        jPanel1.setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));

        bGerar.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        bGerar.setIcon(new ImageIcon(getClass().getResource("/imagens/caderno.png"))); // NOI18N
        bGerar.setText("GERAR RELATÓRIO");
        bGerar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                bGerarActionPerformed(evt);
            }
        });
        // Pressing Enter while the button has focus also runs carregar, through bGerarKeyReleased.
        bGerar.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                bGerarKeyReleased(evt);
            }
        });

        cbLoja.setModel(new DefaultComboBoxModel<>(new String[] { "TODOS" }));

        jLabel7.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel7.setForeground(new Color(240, 240, 240));
        jLabel7.setText("PERÍODO");

        jLabel8.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel8.setForeground(new Color(240, 240, 240));
        jLabel8.setText("LOJAS");

        jButton1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        jButton1.setIcon(new ImageIcon(getClass().getResource("/imagens/importar.png"))); // NOI18N
        jButton1.setText("EXPORTAR EXCEL");
        jButton1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton1ActionPerformed(evt);
            }
        });

        jLabel9.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel9.setForeground(new Color(240, 240, 240));
        jLabel9.setText("À");

        jLabel10.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel10.setForeground(new Color(240, 240, 240));
        jLabel10.setText("FILTRO");

        // Every key release re-runs filtrado with the current text, so the table filters while the
        // user types.
        txFiltro.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyReleased(java.awt.event.KeyEvent evt) {
                txFiltroKeyReleased(evt);
            }
        });

        jLabel4.setFont(new java.awt.Font("Tahoma", 1, 11));
        jLabel4.setForeground(new Color(240, 240, 240));
        jLabel4.setText("ORDENAR");

        // All eleven buttons share buttonGroup1, so exactly one is selected. r1 starts selected,
        // which matches the id_pedido desc default in carregar.
        buttonGroup1.add(r1);
        r1.setForeground(new Color(255, 255, 255));
        r1.setSelected(true);
        r1.setText("Pedido");
        r1.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r1ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r2);
        r2.setForeground(new Color(255, 255, 255));
        r2.setText("Datahora");
        r2.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r2ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r3);
        r3.setForeground(new Color(255, 255, 255));
        r3.setText("Valor Líquido");
        r3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r3ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r4);
        r4.setForeground(new Color(255, 255, 255));
        r4.setText("Dinheiro");
        r4.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r4ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r5);
        r5.setForeground(new Color(255, 255, 255));
        r5.setText("Débito");
        r5.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r5ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r6);
        r6.setForeground(new Color(255, 255, 255));
        r6.setText("Crédito");
        r6.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r6ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r7);
        r7.setForeground(new Color(255, 255, 255));
        r7.setText("VR VA");
        r7.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r7ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r8);
        r8.setForeground(new Color(255, 255, 255));
        r8.setText("Banco");
        r8.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r8ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r9);
        r9.setForeground(new Color(255, 255, 255));
        r9.setText("Crediário");
        r9.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r9ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r10);
        // Vendedor and Cliente can be selected, but carregar has no order for them, so the rows
        // fall back to id_pedido desc.
        r10.setForeground(new Color(255, 255, 255));
        r10.setText("Vendedor");
        r10.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r10ActionPerformed(evt);
            }
        });

        buttonGroup1.add(r11);
        r11.setForeground(new Color(255, 255, 255));
        r11.setText("Cliente");
        r11.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                r11ActionPerformed(evt);
            }
        });

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jLabel8)
                            .addComponent(jLabel7)
                            .addComponent(jLabel10))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                            .addGroup(jPanel1Layout.createSequentialGroup()
                                .addComponent(txData, GroupLayout.PREFERRED_SIZE, 134, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                                .addComponent(jLabel9)
                                .addGap(18, 18, 18)
                                .addComponent(txData1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                            .addComponent(txFiltro, GroupLayout.DEFAULT_SIZE, 295, Short.MAX_VALUE)
                            .addComponent(cbLoja, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                        .addGap(29, 29, 29)
                        .addComponent(bGerar)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jButton1)
                        .addContainerGap())
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(jLabel4)
                        .addGap(18, 18, 18)
                        .addComponent(r1)
                        .addGap(11, 11, 11)
                        .addComponent(r2)
                        .addGap(11, 11, 11)
                        .addComponent(r3)
                        .addGap(11, 11, 11)
                        .addComponent(r4)
                        .addGap(11, 11, 11)
                        .addComponent(r5)
                        .addGap(11, 11, 11)
                        .addComponent(r6)
                        .addGap(11, 11, 11)
                        .addComponent(r7)
                        .addGap(11, 11, 11)
                        .addComponent(r8)
                        .addGap(11, 11, 11)
                        .addComponent(r9)
                        .addGap(11, 11, 11)
                        .addComponent(r10)
                        .addGap(11, 11, 11)
                        .addComponent(r11)
                        .addGap(0, 110, Short.MAX_VALUE))))
        );
        jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel4, GroupLayout.Alignment.TRAILING)
                    .addComponent(r1, GroupLayout.Alignment.TRAILING)
                    .addComponent(r2, GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                        .addComponent(r3)
                        .addComponent(r4)
                        .addComponent(r5)
                        .addComponent(r6)
                        .addComponent(r7)
                        .addComponent(r8)
                        .addComponent(r9)
                        .addComponent(r10)
                        .addComponent(r11)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel7, GroupLayout.Alignment.TRAILING)
                    .addComponent(txData, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jLabel9, GroupLayout.Alignment.TRAILING)
                    .addComponent(txData1, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jLabel8, GroupLayout.Alignment.TRAILING)
                    .addComponent(cbLoja, GroupLayout.Alignment.TRAILING, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(bGerar, GroupLayout.Alignment.TRAILING))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(jLabel10)
                    .addComponent(txFiltro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(jButton1))
                .addGap(10, 10, 10))
        );

        jPanel2.setBorder(BorderFactory.createEtchedBorder());

        // Each summary field is disabled so that it is read-only. The light disabled text colour
        // is what makes the value readable on the dark background. The "0 -" title is replaced by
        // carregar once a load has run.
        txPedidoAberto.setBackground(new Color(9, 12, 8));
        txPedidoAberto.setBorder(BorderFactory.createTitledBorder("0 -Pedidos Aberto"));
        txPedidoAberto.setForeground(new Color(9, 12, 8));
        // The formatter displays the BigDecimal that carregar sets with setValue, using the locale
        // currency sign and thousands grouping, for example "¤1.234,50".
        txPedidoAberto.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txPedidoAberto.setCaretColor(new Color(9, 12, 8));
        txPedidoAberto.setDisabledTextColor(new Color(240, 240, 240));
        txPedidoAberto.setEnabled(false);
        txPedidoAberto.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txPedidoAberto.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txPedidoAbertoActionPerformed(evt);
            }
        });

        txPedidoAbertoCanc.setBackground(new Color(9, 12, 8));
        txPedidoAbertoCanc.setBorder(BorderFactory.createTitledBorder("0 - Pedidos Aberto canc"));
        txPedidoAbertoCanc.setForeground(new Color(9, 12, 8));
        txPedidoAbertoCanc.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txPedidoAbertoCanc.setCaretColor(new Color(9, 12, 8));
        txPedidoAbertoCanc.setDisabledTextColor(new Color(240, 240, 240));
        txPedidoAbertoCanc.setEnabled(false);
        txPedidoAbertoCanc.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txPedidoAbertoCanc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txPedidoAbertoCancActionPerformed(evt);
            }
        });

        txOrcamento.setBackground(new Color(9, 12, 8));
        txOrcamento.setBorder(BorderFactory.createTitledBorder("0 -Orçamento"));
        txOrcamento.setForeground(new Color(9, 12, 8));
        txOrcamento.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txOrcamento.setCaretColor(new Color(9, 12, 8));
        txOrcamento.setDisabledTextColor(new Color(240, 240, 240));
        txOrcamento.setEnabled(false);
        txOrcamento.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txOrcamento.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txOrcamentoActionPerformed(evt);
            }
        });

        txOrcamentoCanc.setBackground(new Color(9, 12, 8));
        txOrcamentoCanc.setBorder(BorderFactory.createTitledBorder("0 -Orçamento cancelado"));
        txOrcamentoCanc.setForeground(new Color(9, 12, 8));
        txOrcamentoCanc.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txOrcamentoCanc.setCaretColor(new Color(9, 12, 8));
        txOrcamentoCanc.setDisabledTextColor(new Color(240, 240, 240));
        txOrcamentoCanc.setEnabled(false);
        txOrcamentoCanc.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txOrcamentoCanc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txOrcamentoCancActionPerformed(evt);
            }
        });

        txPedidoFaturado.setBackground(new Color(9, 12, 8));
        txPedidoFaturado.setBorder(BorderFactory.createTitledBorder("0 -Pedidos Faturado"));
        txPedidoFaturado.setForeground(new Color(9, 12, 8));
        txPedidoFaturado.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txPedidoFaturado.setCaretColor(new Color(9, 12, 8));
        txPedidoFaturado.setDisabledTextColor(new Color(240, 240, 240));
        txPedidoFaturado.setEnabled(false);
        txPedidoFaturado.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txPedidoFaturado.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txPedidoFaturadoActionPerformed(evt);
            }
        });

        txPedidoFaturadoCanc.setBackground(new Color(9, 12, 8));
        txPedidoFaturadoCanc.setBorder(BorderFactory.createTitledBorder("0 -Pedido Faturado canc"));
        txPedidoFaturadoCanc.setForeground(new Color(9, 12, 8));
        txPedidoFaturadoCanc.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txPedidoFaturadoCanc.setCaretColor(new Color(9, 12, 8));
        txPedidoFaturadoCanc.setDisabledTextColor(new Color(240, 240, 240));
        txPedidoFaturadoCanc.setEnabled(false);
        txPedidoFaturadoCanc.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txPedidoFaturadoCanc.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txPedidoFaturadoCancActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(txPedidoAberto))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addGap(13, 13, 13)
                        .addComponent(txPedidoAbertoCanc)))
                .addGap(18, 18, 18)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txOrcamentoCanc)
                    .addComponent(txOrcamento))
                .addGap(18, 18, 18)
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txPedidoFaturadoCanc)
                    .addComponent(txPedidoFaturado))
                .addContainerGap())
        );
        jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel2Layout.createSequentialGroup()
                        .addComponent(txPedidoAberto, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(txPedidoAbertoCanc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(txPedidoFaturado, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(txPedidoFaturadoCanc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(jPanel2Layout.createSequentialGroup()
                            .addComponent(txOrcamento, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(txOrcamentoCanc, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel3.setBorder(BorderFactory.createEtchedBorder());

        // The payment fields follow the same pattern as the status fields. Their titles stay
        // fixed, because carregar does not count rows per payment type.
        txDinheiro.setBackground(new Color(9, 12, 8));
        txDinheiro.setBorder(BorderFactory.createTitledBorder("Dinheiro"));
        txDinheiro.setForeground(new Color(9, 12, 8));
        txDinheiro.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txDinheiro.setCaretColor(new Color(9, 12, 8));
        txDinheiro.setDisabledTextColor(new Color(240, 240, 240));
        txDinheiro.setEnabled(false);
        txDinheiro.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txDinheiro.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txDinheiroActionPerformed(evt);
            }
        });

        txVR.setBackground(new Color(9, 12, 8));
        txVR.setBorder(BorderFactory.createTitledBorder("VR e VA"));
        txVR.setForeground(new Color(9, 12, 8));
        txVR.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txVR.setCaretColor(new Color(9, 12, 8));
        txVR.setDisabledTextColor(new Color(240, 240, 240));
        txVR.setEnabled(false);
        txVR.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txVR.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txVRActionPerformed(evt);
            }
        });

        txDebito.setBackground(new Color(9, 12, 8));
        txDebito.setBorder(BorderFactory.createTitledBorder("Débito"));
        txDebito.setForeground(new Color(9, 12, 8));
        txDebito.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txDebito.setCaretColor(new Color(9, 12, 8));
        txDebito.setDisabledTextColor(new Color(240, 240, 240));
        txDebito.setEnabled(false);
        txDebito.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txDebito.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txDebitoActionPerformed(evt);
            }
        });

        txCheque.setBackground(new Color(9, 12, 8));
        txCheque.setBorder(BorderFactory.createTitledBorder("Banco"));
        txCheque.setForeground(new Color(9, 12, 8));
        txCheque.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txCheque.setCaretColor(new Color(9, 12, 8));
        txCheque.setDisabledTextColor(new Color(240, 240, 240));
        txCheque.setEnabled(false);
        txCheque.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txCheque.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txChequeActionPerformed(evt);
            }
        });

        txCredito.setBackground(new Color(9, 12, 8));
        txCredito.setBorder(BorderFactory.createTitledBorder("Crédito"));
        txCredito.setForeground(new Color(9, 12, 8));
        txCredito.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txCredito.setCaretColor(new Color(9, 12, 8));
        txCredito.setDisabledTextColor(new Color(240, 240, 240));
        txCredito.setEnabled(false);
        txCredito.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txCredito.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txCreditoActionPerformed(evt);
            }
        });

        txCrediario.setBackground(new Color(9, 12, 8));
        txCrediario.setBorder(BorderFactory.createTitledBorder("Crediário"));
        txCrediario.setForeground(new Color(9, 12, 8));
        txCrediario.setFormatterFactory(new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤#,##0.00"))));
        txCrediario.setCaretColor(new Color(9, 12, 8));
        txCrediario.setDisabledTextColor(new Color(240, 240, 240));
        txCrediario.setEnabled(false);
        txCrediario.setFont(new java.awt.Font("Tahoma", 1, 10)); // NOI18N
        txCrediario.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txCrediarioActionPerformed(evt);
            }
        });

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(txDinheiro))
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                        .addGap(13, 13, 13)
                        .addComponent(txVR)))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txCheque)
                    .addComponent(txDebito))
                .addGap(18, 18, 18)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(txCrediario)
                    .addComponent(txCredito))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addComponent(txDinheiro, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(txVR, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                    .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                        .addGroup(jPanel3Layout.createSequentialGroup()
                            .addComponent(txCredito, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(txCrediario, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addGroup(jPanel3Layout.createSequentialGroup()
                            .addComponent(txDebito, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                            .addComponent(txCheque, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        GroupLayout PainelPrincipalLayout = new GroupLayout(PainelPrincipal);
        PainelPrincipal.setLayout(PainelPrincipalLayout);
        PainelPrincipalLayout.setHorizontalGroup(PainelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addGroup(PainelPrincipalLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(PainelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2)
                    .addGroup(PainelPrincipalLayout.createSequentialGroup()
                        .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                .addContainerGap())
        );
        PainelPrincipalLayout.setVerticalGroup(PainelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(PainelPrincipalLayout.createSequentialGroup()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 253, Short.MAX_VALUE)
                .addGap(18, 18, 18)
                .addGroup(PainelPrincipalLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                    .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        // PainelPrincipal is added first, so the CardLayout shows it when the frame opens.
        PainelCentral.add(PainelPrincipal, "card2");

        tabela.setBackground(new Color(255, 255, 204));
        // A monospaced font keeps the characters of each list line in columns.
        tabela.setFont(new java.awt.Font("Courier New", 0, 12)); // NOI18N
        jScrollPane1.setViewportView(tabela);

        jButton3.setFont(new java.awt.Font("Tahoma", 1, 12));
        jButton3.setIcon(new ImageIcon(getClass().getResource("/imagens/porta.png"))); // NOI18N
        // VOLTAR calls painelPrincipal, which puts the report card back in PainelCentral.
        jButton3.setText(" VOLTAR");
        jButton3.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButton3ActionPerformed(evt);
            }
        });

        txTexto.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
        txTexto.setText("jLabel1");

        GroupLayout PainelSegundaLayout = new GroupLayout(PainelSegunda);
        PainelSegunda.setLayout(PainelSegundaLayout);
        PainelSegundaLayout.setHorizontalGroup(PainelSegundaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(PainelSegundaLayout.createSequentialGroup()
                .addContainerGap(354, Short.MAX_VALUE)
                .addGroup(PainelSegundaLayout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
                    .addComponent(txTexto, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 455, Short.MAX_VALUE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jButton3, GroupLayout.PREFERRED_SIZE, 182, GroupLayout.PREFERRED_SIZE)
                .addContainerGap())
        );
        PainelSegundaLayout.setVerticalGroup(PainelSegundaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, PainelSegundaLayout.createSequentialGroup()
                .addGap(34, 34, 34)
                .addGroup(PainelSegundaLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(PainelSegundaLayout.createSequentialGroup()
                        .addComponent(jButton3)
                        .addContainerGap(464, Short.MAX_VALUE))
                    .addGroup(PainelSegundaLayout.createSequentialGroup()
                        .addComponent(txTexto)
                        .addGap(18, 18, 18)
                        .addComponent(jScrollPane1))))
        );

        PainelCentral.add(PainelSegunda, "card3");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(PainelCentral, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(PainelCentral, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        // pack sizes the frame to the layouts. The constructor maximizes it afterwards.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Each click reloads from the database using the current dates, store and sort. The boolean
     * that carregar returns is not used.
     */
    private void bGerarActionPerformed(ActionEvent evt) {//GEN-FIRST:event_bGerarActionPerformed
        carregar();
    }//GEN-LAST:event_bGerarActionPerformed

    private void bGerarKeyReleased(KeyEvent evt) {//GEN-FIRST:event_bGerarKeyReleased
        // Only Enter reloads. Other key releases on the button are ignored.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
            carregar();
        }

    }//GEN-LAST:event_bGerarKeyReleased

    private void txOrcamentoCancActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txOrcamentoCancActionPerformed
    }//GEN-LAST:event_txOrcamentoCancActionPerformed

    private void txOrcamentoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txOrcamentoActionPerformed
    }//GEN-LAST:event_txOrcamentoActionPerformed

    private void txPedidoAbertoCancActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txPedidoAbertoCancActionPerformed
    }//GEN-LAST:event_txPedidoAbertoCancActionPerformed

    private void txPedidoAbertoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txPedidoAbertoActionPerformed
    }//GEN-LAST:event_txPedidoAbertoActionPerformed

    private void txPedidoFaturadoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txPedidoFaturadoActionPerformed
    }//GEN-LAST:event_txPedidoFaturadoActionPerformed

    private void txPedidoFaturadoCancActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txPedidoFaturadoCancActionPerformed
    }//GEN-LAST:event_txPedidoFaturadoCancActionPerformed

    /**
     * Runs on press, before the popup menu is shown. This selects the row under the pointer, so
     * Detalhe and detalhe use the row that was clicked rather than an earlier selection.
     */
    private void TabelaPrincipalMousePressed(MouseEvent evt) {//GEN-FIRST:event_TabelaPrincipalMousePressed
        int col = TabelaPrincipal.columnAtPoint(evt.getPoint());
        int row = TabelaPrincipal.rowAtPoint(evt.getPoint());

        // The column is selected only when the point is inside a cell. The row selection below
        // runs in both cases.
        if ((col != -1) && (row != -1)) {
            TabelaPrincipal.setColumnSelectionInterval(col, col);
        }
        TabelaPrincipal.setRowSelectionInterval(row, row);
    }//GEN-LAST:event_TabelaPrincipalMousePressed

    private void jButton3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton3ActionPerformed
        painelPrincipal();
    }//GEN-LAST:event_jButton3ActionPerformed

    /**
     * A double click opens the selected row's details. Any exception from detalhe, for example
     * with no row selected, is shown as a dialog.
     */
    private void TabelaPrincipalMouseClicked(MouseEvent evt) {//GEN-FIRST:event_TabelaPrincipalMouseClicked
        if (evt.getClickCount() == 2) {
            try {
                detalhe();
            } catch (Exception e) {
                JOptionPane.showMessageDialog(this, e.getMessage());
            }
        }
    }//GEN-LAST:event_TabelaPrincipalMouseClicked

    /**
     * The popup's Detalhe item does the same as a double click and reports errors the same way.
     */
    private void jMenuItem1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jMenuItem1ActionPerformed
        try {
            detalhe();
        } catch (Exception e) {
            JOptionPane.showMessageDialog(this, e.getMessage());
        }
    }//GEN-LAST:event_jMenuItem1ActionPerformed

    /**
     * Asks for a target file and writes the loaded rows to it through ExportarPlanilha. Cancelling
     * the dialog writes nothing.
     */
    private void jButton1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_jButton1ActionPerformed

        //Gerar Excel
        FileNameExtensionFilter fn = new FileNameExtensionFilter("Planilha excel (*.xls)", "xls");

        JFileChooser fc = new JFileChooser();
        // The chooser opens in the user's Desktop folder under user.home.
        String diretorioPadrao = System.getProperty("user.home") + "/Desktop";
        File dir = new File(diretorioPadrao);
        fc.setCurrentDirectory(dir);
        // Only the .xls filter is offered, but the chosen name is not checked against it.
        fc.setAcceptAllFileFilterUsed(false);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setFileFilter(fn);
        fc.setDialogTitle("Salvar como");
        fc.setApproveButtonText("Salvar");
        fc.setApproveButtonToolTipText("Salvar como");
        // This is an open dialog with its approve button relabelled "Salvar", so it behaves as a
        // save dialog.
        int ret = fc.showOpenDialog(this);
        if (ret == JFileChooser.APPROVE_OPTION) {
            // ".xls" is always appended to the name. Example: "vendas" becomes "vendas.xls", and
            // "vendas.xls" becomes "vendas.xls.xls".
            ExportarPlanilha(fc.getSelectedFile().getAbsolutePath() + ".xls");
        }

    }//GEN-LAST:event_jButton1ActionPerformed

    private void txDinheiroActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txDinheiroActionPerformed
    }//GEN-LAST:event_txDinheiroActionPerformed

    private void txVRActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txVRActionPerformed
    }//GEN-LAST:event_txVRActionPerformed

    private void txDebitoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txDebitoActionPerformed
    }//GEN-LAST:event_txDebitoActionPerformed

    private void txChequeActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txChequeActionPerformed
    }//GEN-LAST:event_txChequeActionPerformed

    private void txCreditoActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txCreditoActionPerformed
    }//GEN-LAST:event_txCreditoActionPerformed

    private void txCrediarioActionPerformed(ActionEvent evt) {//GEN-FIRST:event_txCrediarioActionPerformed
    }//GEN-LAST:event_txCrediarioActionPerformed

    private void txFiltroKeyReleased(KeyEvent evt) {//GEN-FIRST:event_txFiltroKeyReleased
        // The text is upper-cased before filtering. regexFilter matches case by case, so only
        // upper-case cell text can match letters.
        filtrado(txFiltro.getText().toUpperCase());
        // Enter or the Down arrow moves focus to the table, so the user can go on with the
        // keyboard after filtering.
        if (evt.getKeyCode() == KeyEvent.VK_ENTER || evt.getKeyCode() == KeyEvent.VK_DOWN) {
            TabelaPrincipal.requestFocus();
        }
    }//GEN-LAST:event_txFiltroKeyReleased

    /**
     * The radio handlers are empty. The selected button is read only when carregar runs, so a new
     * order needs GERAR RELATÓRIO to be clicked again.
     */
    private void r1ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r1ActionPerformed
    }//GEN-LAST:event_r1ActionPerformed

    private void r2ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r2ActionPerformed
    }//GEN-LAST:event_r2ActionPerformed

    private void r3ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r3ActionPerformed
    }//GEN-LAST:event_r3ActionPerformed

    private void r4ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r4ActionPerformed
    }//GEN-LAST:event_r4ActionPerformed

    private void r5ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r5ActionPerformed
    }//GEN-LAST:event_r5ActionPerformed

    private void r6ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r6ActionPerformed
    }//GEN-LAST:event_r6ActionPerformed

    private void r7ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r7ActionPerformed
    }//GEN-LAST:event_r7ActionPerformed

    private void r8ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r8ActionPerformed
    }//GEN-LAST:event_r8ActionPerformed

    private void r9ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r9ActionPerformed
    }//GEN-LAST:event_r9ActionPerformed

    private void r10ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r10ActionPerformed
    }//GEN-LAST:event_r10ActionPerformed

    private void r11ActionPerformed(ActionEvent evt) {//GEN-FIRST:event_r11ActionPerformed
    }//GEN-LAST:event_r11ActionPerformed

    /**
     * Limits the visible rows to those where the pattern is found in Número, Valor Líquido,
     * Cliente or CPF/CNPJ (columns 0, 4, 19, 20). A new sorter replaces the previous one on every
     * call, so any column sort the user chose is reset.
     */
    public void filtrado(String text) {
        DefaultTableModel modeloTabelaPrincipal = (DefaultTableModel) TabelaPrincipal.getModel();
        TableRowSorter<TableModel> sorter = new TableRowSorter<>(modeloTabelaPrincipal);
        TabelaPrincipal.setRowSorter(sorter);

        // Empty text removes the filter and shows every loaded row.
        if (text.length() == 0) {
            sorter.setRowFilter(null);
        } else {
            try {
                // Each space becomes ".*", so the words must appear in order with anything between
                // them. Example: "JOAO 12" becomes "JOAO.*12.*". regexFilter uses find, so a match
                // can start anywhere in the cell.
                text = text.replaceAll(" ", ".*") + ".*";
                // The listed indexes are model columns. Column 4 holds formatted text, so the
                // pattern is matched against strings such as "R$ 25,00", not against numbers.
                sorter.setRowFilter(RowFilter.regexFilter(text, 0, 4, 19, 20));
            } catch (PatternSyntaxException pse) {
                // The new sorter was already installed without a filter, so a pattern that does
                // not compile leaves every row visible.
                System.err.println("Erro");
            }
        }
    }

    /**
     * Grava os dados da tabela em um arquivo .xls, utilizando a biblioteca
     * Apache POI
     *
     * @param destino caminho do arquivo a gravar
     */
    public void ExportarPlanilha(String destino) {

        //criar arquivo excel
        HSSFWorkbook workbook = new HSSFWorkbook();

        CellStyle cellStylePorc = workbook.createCellStyle();
        CreationHelper createHelper = workbook.getCreationHelper();
        cellStylePorc.setDataFormat(createHelper.createDataFormat().getFormat("0.00%"));

        // Two-decimal number format for the money cells.
        CellStyle cellStyle = workbook.createCellStyle();
        createHelper = workbook.getCreationHelper();
        cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

        // Integer-looking format for the order number. Example: 1523.0 displays as "1523".
        CellStyle cellStyle2 = workbook.createCellStyle();
        createHelper = workbook.getCreationHelper();
        cellStyle2.setDataFormat(createHelper.createDataFormat().getFormat("0.###"));

        //criar planilha
        HSSFSheet sheet = workbook.createSheet("PEDIDOS");

        // criar linhas
        Row row = sheet.createRow(0);

        Cell cellRa;
        // Despite its name, linha counts columns within the current spreadsheet row. It starts at
        // 0 for the header and again for every data row.
        int linha = 0;
        //lebela

        cellRa = row.createCell(linha);
        cellRa.setCellValue("Número");
        linha++;

        // Same condition as in colunas, so the sheet has the Comanda column exactly when the table
        // shows it. Every later header shifts one cell to the right in that case.
        if (usaComanda()) {

        cellRa = row.createCell(linha);
        cellRa.setCellValue("Comanda");
        linha++;

        }

        // The headers follow the table's column order but leave out XML impressão (7), Placa (21)
        // and Loja (22). The data loop below must write its cells in this same order.
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Status");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Data hora");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Valor Líquido");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Funcionário");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Responsável");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Dinheiro");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Débito");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Crédito");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("VF e VA");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Banco");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Crediário");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("NFCe");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Vendedor");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Desconto");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Acrescimo");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Valor Bruto");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("Cliente");
        linha++;
        cellRa = row.createCell(linha);
        cellRa.setCellValue("CNPJ/CPF");
        linha++;

        //dados
        for (int i = 0; i < modelPrincipal.getRowCount(); i++) {
            // Data starts on sheet row 1, under the header. Rows are read in model order, so rows
            // hidden by the filter are still exported.
            row = sheet.createRow(i + 1);

            // Resets the column counter so that each row's cells line up with the header.
            linha = 0;

            cellRa = row.createCell(linha);
            linha++;
            // The order number text is parsed into a double so that the sheet holds a number. Text
            // that is not numeric throws NumberFormatException, which this method does not catch.
            cellRa.setCellValue(Double.valueOf((String) modelPrincipal.getValueAt(i, 0)));
            cellRa.setCellStyle(cellStyle2);

            // Writes the Comanda text only when the header has that column, which keeps the
            // columns aligned.
            if (usaComanda()) {

            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellValue((String) modelPrincipal.getValueAt(i, 1));

            }

            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellValue((String) modelPrincipal.getValueAt(i, 2));
            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellValue((String) modelPrincipal.getValueAt(i, 3));
            cellRa = row.createCell(linha);
            linha++;
            // tirarCifrao turns the "R$ …" text from carregar into a string for Double.valueOf.
            // Both steps must agree, or the parse throws.
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 4))));
            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellValue((String) modelPrincipal.getValueAt(i, 5));
            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellValue((String) modelPrincipal.getValueAt(i, 6));

            // Payment columns 8 to 13, Dinheiro through Crediário, follow in the same order as the
            // headers. Each one is parsed back from its formatted table text.
            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 8))));
            cellRa.setCellStyle(cellStyle);

            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 9))));
            cellRa.setCellStyle(cellStyle);

            cellRa = row.createCell(linha);
            linha++;

            cellRa.setCellStyle(cellStyle);
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 10))));
            cellRa.setCellStyle(cellStyle);

            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 11))));
            cellRa = row.createCell(linha);
            linha++;

            cellRa.setCellStyle(cellStyle);
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 12))));
            cellRa = row.createCell(linha);
            linha++;

            cellRa.setCellStyle(cellStyle);
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 13))));
            cellRa = row.createCell(linha);
            linha++;
            // NFCe and Vendedor (14 and 15) are copied as strings. carregar never fills them, so
            // these model cells hold null.
            cellRa.setCellValue((String) modelPrincipal.getValueAt(i, 14));
            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellValue((String) modelPrincipal.getValueAt(i, 15));

            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellStyle(cellStyle);
            // Desconto, Acréscimo and Valor Bruto (16 to 18) are parsed back from their "R$" text,
            // like the other money columns.
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 16))));
            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellStyle(cellStyle);
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 17))));
            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellStyle(cellStyle);
            cellRa.setCellValue(Double.valueOf(FabioUtil.tirarCifrao((String) modelPrincipal.getValueAt(i, 18))));
            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellStyle(cellStyle);
            // Cliente and CPF/CNPJ (19 and 20) are written as strings, the same columns filtrado
            // searches.
            cellRa.setCellValue((String) modelPrincipal.getValueAt(i, 19));

            cellRa = row.createCell(linha);
            linha++;
            cellRa.setCellStyle(cellStyle);
            cellRa.setCellValue((String) modelPrincipal.getValueAt(i, 20));

        }

        // salvar excel
        try {

            // Creating the stream replaces any existing file at destino. A folder that does not
            // exist, or a file that cannot be written, lands in the FileNotFoundException branch.
            FileOutputStream out = new FileOutputStream(new File(destino));

            workbook.write(out);

            // The stream is closed after the workbook has been written. If write throws, the
            // IOException branch shows the error dialog.
            out.close();
            JOptionPane.showMessageDialog(this, "Arquivo Excel criado com sucesso!");

        } catch (FileNotFoundException e) {
            JOptionPane.showMessageDialog(this, "Erro na edição do arquivo!");

        } catch (IOException e) {
            JOptionPane.showMessageDialog(this, "Erro na edição do arquivo!");

        }
    }

    /**
     * Reads the hidden XML (column 7) of the selected row and passes it, with this frame, to
     * WelvivioContext.exibirCupomXml. JTable.getValueAt takes view indexes, so the right row is
     * used even when the table is filtered. With no selection, getSelectedRow is -1 and getValueAt
     * throws, which the callers show in a dialog.
     */
    private void detalhe() throws Exception {
        String xml = (String) TabelaPrincipal.getValueAt(TabelaPrincipal.getSelectedRow(), 7);
        WelvivioContext.exibirCupomXml(xml, this);
    }

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JTable TabelaPrincipal;
    /**
     * Holds the two cards and shows one of them at a time.
     */
    private JPanel PainelCentral;
    private JPanel PainelPrincipal;
    private JPanel PainelSegunda;
    private JButton bGerar;
    private ButtonGroup buttonGroup1;
    private JComboBox<String> cbLoja;
    private JButton jButton1;
    private JButton jButton3;
    private JLabel jLabel10;
    private JLabel jLabel4;
    private JLabel jLabel7;
    private JLabel jLabel8;
    private JLabel jLabel9;
    private JMenuItem jMenuItem1;
    private JPanel jPanel1;
    private JPanel jPanel2;
    private JPanel jPanel3;
    private JPopupMenu jPopupMenu1;
    private JScrollPane jScrollPane1;
    private JScrollPane jScrollPane2;
    private JRadioButton r1;
    private JRadioButton r10;
    private JRadioButton r11;
    private JRadioButton r2;
    private JRadioButton r3;
    private JRadioButton r4;
    private JRadioButton r5;
    private JRadioButton r6;
    private JRadioButton r7;
    private JRadioButton r8;
    private JRadioButton r9;
    /**
     * List shown on the second card. Its model is modelExibeDetalhe.
     */
    private JList<String> tabela;
    private JFormattedTextField txCheque;
    private JFormattedTextField txCrediario;
    private JFormattedTextField txCredito;
    /**
     * Start of the date range. carregar takes 04:00 on this day as the lower bound.
     */
    private JDateChooser txData;
    /**
     * End of the date range. carregar adds one day and takes 04:00 as the upper bound.
     */
    private JDateChooser txData1;
    private JFormattedTextField txDebito;
    private JFormattedTextField txDinheiro;
    /**
     * Free text for filtrado, split on spaces into words that must appear in order.
     */
    private JTextField txFiltro;
    private JFormattedTextField txOrcamento;
    private JFormattedTextField txOrcamentoCanc;
    private JFormattedTextField txPedidoAberto;
    private JFormattedTextField txPedidoAbertoCanc;
    private JFormattedTextField txPedidoFaturado;
    private JFormattedTextField txPedidoFaturadoCanc;
    /**
     * Heading of the second card. tema sets its text colour.
     */
    private JLabel txTexto;
    private JFormattedTextField txVR;
    // End of variables declaration//GEN-END:variables
}
