/*
 * Shows products in a read-only Swing table and, when one is picked, loads that product's full
 * record (stock, wholesale, image, lot and tax data) from the database into public static fields
 * that other screens read. Callers clear the table with limparTabela, fill it through setTabela
 * with a WHERE condition or setProduto with one id, and then call semItens, which handles the
 * empty and single-row cases. A double click or Enter runs resultador, which queries the selected
 * id, hides the host frame and calls the two abstract hooks. The filling methods share the row
 * counter linha, and every row they read also overwrites the static fields.
 */
package cadastro;

import norvotor.ui.metodos.FormatGeral;
import norvotor.ui.metodos.ManuseioArquivo;
import norvotor.ui.metodos.MeuJDialogo;

import conexao.ConexaoBD;

import core.model.AppContext;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;

/**
 * Subclasses supply execAposPesquisaDinamico, which reads the static fields after a pick, and
 * focusAposPesquisaDinamica, which moves focus elsewhere. Both hooks are always called after
 * jframe.setVisible(false), so they run with the list frame already hidden.
 */
public abstract class pListaProdPesq extends javax.swing.JPanel {

    /**
     * Column model of jTabela, captured once in the constructor. getTabela returns it, and
     * atualizarColuna uses it to apply saved widths.
     */
    private final TableColumnModel ColunaModelo;
    /**
     * True only after a right-button release. When the popup menu opens it takes focus from the
     * table, and this flag keeps jTabelaFocusLost from hiding the frame at that moment. A release
     * of any other button sets it back to false.
     */
    private boolean focus;
    /**
     * Model index where the next filled row is written. setTabela and setProduto increment it
     * after each row, and limparTabela resets it to 0, so it equals the number of rows added since
     * the last clear.
     */
    private int linha;
    //variáveis para enviar/setar nos campos de cadastro.
    public static String codProduto, descricao, idProduto, grupProduto, aplicacao, fabricante, caracteristica, codBarras, localizacao, unidadeComercial, lote, estoque, balancaCheckout;
    public static int tiposngpc, classesngpc;
    public static boolean atacado, imprimirCozinha;
    /**
     * Filled with ResultSet.getBigDecimal, so each one is null when its column is SQL NULL.
     */
    public static BigDecimal quantAtacado, precoAtacado, quantRef, preco, custoMedio;
    public static String ncm, cest, cfop, origem, grupoTributario, idRef;
    public static ImageIcon imageIcon;
    /**
     * jTabela's own model, cast once. Rows are added and written through it in model coordinates,
     * which stay the same when the view is sorted by a header click.
     */
    private final DefaultTableModel model;
    private final JFrame jframe;
    /**
     * Pattern "0.###" with '.' as separator gives at most three decimals and drops trailing zeros.
     * With the default half-even rounding, 12.5000 becomes "12.5", 3 becomes "3" and 1.23456
     * becomes "1.235".
     */
    private final DecimalFormat formatoQuantidade;
    /**
     * Raw image bytes from the imagembyte column. When the column is NULL the bytes are null, and
     * imageIcon is then set to null.
     */
    private byte[] imagemByte;
    //variáveis de dados fiscais
    public static boolean txServico;
    /**
     * Tax group and code fields, copied as plain strings from the same query as the product data,
     * with no conversion.
     */
    public static String cst, grupoPis, grupoCofins, grupoIpi;
    public static int indexModDetBcIcms, indexModDetBcIcmsSt;
    /**
     * Rates, reductions and margins read straight from the icms*, pis*, cofins* and ipi* columns.
     * Each is null when its column is NULL.
     */
    public static BigDecimal aliqIcms, reducaoBcIcms, aliqIcmsSt, reducaoBcIcmsSt, margValorAdicSt, aliqPercentualPis, aliqReaisPis, aliqPercentualCofins, aliqReaisCofins, aliqPercentualIpi, aliqReaisIpi;
    public static String cbenef;

    /**
     * Creates new form pListaProdPesq
     */
    public pListaProdPesq(JFrame jframe) {
        // Must run first, because the model and the column model below are taken from the jTabela
        // that this call creates.
        initComponents();
        this.jframe = jframe;
        DecimalFormatSymbols simbolo = DecimalFormatSymbols.getInstance();
        // Forcing '.' makes quantities show as "1.5" even where the default locale would use a
        // comma.
        simbolo.setDecimalSeparator('.');
        model = (DefaultTableModel) jTabela.getModel();
        formatoQuantidade = new DecimalFormat("0.###", simbolo);
        ColunaModelo = jTabela.getColumnModel();
        // Min, preferred and max all set to 0 hide the ID column on screen. The value stays in the
        // model, and resultador still reads it from view column 0.
        ColunaModelo.getColumn(0).setMinWidth(0);//zerei a 1a coluna que é o ID...
        ColunaModelo.getColumn(0).setPreferredWidth(0);
        ColunaModelo.getColumn(0).setMaxWidth(0);
        // Each shown column starts at preferred width 2 with its own maximum. Column 3 (Produto)
        // gets no limits, so under the table's auto-resize it takes up the remaining width.
        ColunaModelo.getColumn(1).setMinWidth(2);
        ColunaModelo.getColumn(1).setPreferredWidth(2);
        ColunaModelo.getColumn(1).setMaxWidth(130);
        ColunaModelo.getColumn(2).setMinWidth(2);
        ColunaModelo.getColumn(2).setPreferredWidth(2);
        ColunaModelo.getColumn(2).setMaxWidth(1500);
        ColunaModelo.getColumn(4).setMinWidth(2);
        ColunaModelo.getColumn(4).setPreferredWidth(2);
        ColunaModelo.getColumn(4).setMaxWidth(1500);
        ColunaModelo.getColumn(5).setMinWidth(2);
        ColunaModelo.getColumn(5).setPreferredWidth(2);
        ColunaModelo.getColumn(5).setMaxWidth(300);
        ColunaModelo.getColumn(6).setMinWidth(2);
        ColunaModelo.getColumn(6).setPreferredWidth(100);
        ColunaModelo.getColumn(6).setMaxWidth(200);//preço do produto
        ColunaModelo.getColumn(7).setMinWidth(2);
        ColunaModelo.getColumn(7).setPreferredWidth(2);
        ColunaModelo.getColumn(7).setMaxWidth(200);
        ColunaModelo.getColumn(8).setMinWidth(2);
        ColunaModelo.getColumn(8).setPreferredWidth(2);
        ColunaModelo.getColumn(8).setMaxWidth(200);
        ColunaModelo.getColumn(9).setMinWidth(2);
        ColunaModelo.getColumn(9).setPreferredWidth(2);
        ColunaModelo.getColumn(9).setMaxWidth(200);
        ColunaModelo.getColumn(10).setMinWidth(2);
        ColunaModelo.getColumn(10).setPreferredWidth(120);
        ColunaModelo.getColumn(10).setMaxWidth(200);
        // atalho binds Escape to hide the frame, and createKeybindings stops Enter from moving the
        // table selection. Both need jTabela, which already exists at this point.
        atalho();
        createKeybindings(jTabela);
    }

    /**
     * Returns the column model, not the JTable, so callers can read or change column widths.
     */
    public TableColumnModel getTabela() {
        return ColunaModelo;
    }

    public void atualizarColuna() {
        // Slot 21 works as the marker. When it is 0, no saved widths are applied and the
        // constructor's defaults stay. Otherwise slots 21 to 30 go, in order, to view columns 1 to
        // 10, and the hidden ID column is left out.
        if (AppContext.colunaTabela[21] != 0) {
            ColunaModelo.getColumn(1).setPreferredWidth(AppContext.colunaTabela[21]);
            ColunaModelo.getColumn(2).setPreferredWidth(AppContext.colunaTabela[22]);
            ColunaModelo.getColumn(3).setPreferredWidth(AppContext.colunaTabela[23]);
            ColunaModelo.getColumn(4).setPreferredWidth(AppContext.colunaTabela[24]);
            ColunaModelo.getColumn(5).setPreferredWidth(AppContext.colunaTabela[25]);
            ColunaModelo.getColumn(6).setPreferredWidth(AppContext.colunaTabela[26]);
            ColunaModelo.getColumn(7).setPreferredWidth(AppContext.colunaTabela[27]);
            ColunaModelo.getColumn(8).setPreferredWidth(AppContext.colunaTabela[28]);
            ColunaModelo.getColumn(9).setPreferredWidth(AppContext.colunaTabela[29]);
            ColunaModelo.getColumn(10).setPreferredWidth(AppContext.colunaTabela[30]);
        }
    }

    /**
     * Metodo para executar após pesquisa no JTable.
     */
    public abstract void execAposPesquisaDinamico();

    
    /**
     * Metodo para setar foco após pesquisa no JTable.
     */
    public abstract void focusAposPesquisaDinamica();

    private void atalho() {
        // Bound with WHEN_IN_FOCUSED_WINDOW, so Escape hides the host frame whichever component in
        // that window has focus.
        getInputMap(WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "evento1");
        getActionMap().put("evento1", new AbstractAction() {

            @Override
            public void actionPerformed(ActionEvent e) {
                jframe.setVisible(false);
                jframe.setVisible(false);
            }
        });
    }

    @SuppressWarnings("unchecked")
    private void initComponents() {

        jPopupMenu1 = new javax.swing.JPopupMenu();
        jMenuItemEditar = new javax.swing.JMenuItem();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTabela = new javax.swing.JTable();
        lblQuantItens1 = new javax.swing.JLabel();

        jMenuItemEditar.setText("Editar produto");
        jMenuItemEditar.setToolTipText("");
        jMenuItemEditar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jMenuItemEditarActionPerformed(evt);
            }
        });
        jPopupMenu1.add(jMenuItemEditar);

        setBorder(new javax.swing.border.SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));
        addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                formFocusLost(evt);
            }
        });

        // Clicking a header sorts the view only. resultador reads through jTabela, in view
        // coordinates, so the selected row still gives the ID shown on that row.
        jTabela.setAutoCreateRowSorter(true);
        jTabela.setModel(new javax.swing.table.DefaultTableModel(
                new Object [][] {

                },
                new String [] {
                    "ID", "Cód Barras", "Cód Fabricante", "Produto", "Característica", "Fabricante", "Preço", "Quant Atac", "Preço Atac", "UnidCom", "Estoque"
                }
        ) {
            // Every column is read-only, so a double click never opens a cell editor and reaches
            // jTabelaMouseClicked as a plain selection.
            boolean[] canEdit = new boolean [] {
                false, false, false, false, false, false, false, false, false, false, false
            };

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        jTabela.setComponentPopupMenu(jPopupMenu1);
        // With reordering off, the hidden ID column always stays at view index 0, where resultador
        // reads it.
        jTabela.getTableHeader().setReorderingAllowed(false);
        // Losing table focus hides the frame unless focus was set by a right click, as
        // jTabelaFocusLost shows.
        jTabela.addFocusListener(new java.awt.event.FocusAdapter() {
            public void focusLost(java.awt.event.FocusEvent evt) {
                jTabelaFocusLost(evt);
            }
        });
        jTabela.addMouseListener(new java.awt.event.MouseAdapter() {
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                jTabelaMouseClicked(evt);
            }
            public void mousePressed(java.awt.event.MouseEvent evt) {
                jTabelaMousePressed(evt);
            }
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                jTabelaMouseReleased(evt);
            }
        });
        jTabela.addKeyListener(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent evt) {
                jTabelaKeyPressed(evt);
            }
            public void keyReleased(java.awt.event.KeyEvent evt) {
                jTabelaKeyReleased(evt);
            }
        });
        jScrollPane1.setViewportView(jTabela);

        lblQuantItens1.setFont(new java.awt.Font("Tahoma", 0, 10)); // NOI18N
        lblQuantItens1.setForeground(new java.awt.Color(51, 51, 51));
        // Starting text only. setQuantidadeLabel replaces it once the caller reports how many rows
        // were loaded.
        lblQuantItens1.setText("Quantidade máxima exibiida 1000 registro");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 970, Short.MAX_VALUE)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(lblQuantItens1)
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jScrollPane1, javax.swing.GroupLayout.DEFAULT_SIZE, 464, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblQuantItens1))
        );
    }

  private void jTabelaMouseClicked(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTabelaMouseClicked
      // Button 1 is the left button. A click count of exactly 2 limits this to a double click, and
      // the isConsumed check skips an event that another listener already handled.
      if (evt.getButton() == 1 && evt.getClickCount() == 2 && !evt.isConsumed()) {
          evt.consume(); // Consome o evento, impedindo outras ações de ser executadas
          // Each pick opens its own connection and closes it after resultador has run the query
          // and read the row.
          ConexaoBD cx = new ConexaoBD();
          resultador(cx);
          cx.closeConexao();
      }
  }//GEN-LAST:event_jTabelaMouseClicked

  private void jTabelaMousePressed(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTabelaMousePressed
      
  }//GEN-LAST:event_jTabelaMousePressed

  private void jTabelaFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_jTabelaFocusLost
      // Moving focus to another window or component hides the list, except while the right-click
      // popup is in use.
      if (focus == false) {
          jframe.setVisible(false);
      }
  }//GEN-LAST:event_jTabelaFocusLost

  private void formFocusLost(java.awt.event.FocusEvent evt) {//GEN-FIRST:event_formFocusLost

  }//GEN-LAST:event_formFocusLost

  /**
   * Exibe no label quantitativo quantos registros temos na consulta.
   *
   * @param quantidade
   */
  public void setQuantidadeLabel(int quantidade) {
      // Exactly 1000 rows shows the limit message, and any other count shows the count. For
      // example, 37 gives "37 registros", and 0 gives "0 registros".
      if (quantidade == 1000) {
          lblQuantItens1.setText("Quantidade exibiida limitada a 1000 registro");
      }else{
          lblQuantItens1.setText(quantidade + " registros");
      }
  }

  private void jTabelaMouseReleased(java.awt.event.MouseEvent evt) {//GEN-FIRST:event_jTabelaMouseReleased
      // Button 3 is the right button. Its release marks the popup as active and selects the cell
      // under the pointer, so the popup works on that row.
      if (evt.getButton() == 3) {
          focus = true;
          int col = jTabela.columnAtPoint(evt.getPoint());
          int row = jTabela.rowAtPoint(evt.getPoint());
          // rowAtPoint and columnAtPoint return -1 when the pointer is below the last row or
          // outside the columns. In that case the selection is left unchanged.
          if ((col != -1) && (row != -1)) {
              jTabela.setColumnSelectionInterval(col, col);
              jTabela.setRowSelectionInterval(row, row);
          }
      } else {
          focus = false;
      }
  }//GEN-LAST:event_jTabelaMouseReleased

  private void jTabelaKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTabelaKeyReleased
      // Acts on key release, after createKeybindings has already turned the Enter press into a
      // no-op. Because of that, getSelectedRow still points at the row the user chose.
      if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
          // Any exception from the connection, the query or the hooks is caught here and only
          // printed to standard error.
          try {
              ConexaoBD cx = new ConexaoBD();
              resultador(cx);
              cx.closeConexao();
          } catch (Exception e) {
              System.err.println(e.getMessage());
          }
      }
  }//GEN-LAST:event_jTabelaKeyReleased

  private void jTabelaKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_jTabelaKeyPressed
      
  }//GEN-LAST:event_jTabelaKeyPressed

  private void jMenuItemEditarActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jMenuItemEditarActionPerformed
      
  }//GEN-LAST:event_jMenuItemEditarActionPerformed

  /**
   * Verifico se foi retornado algum itens na pesquisa, se não existir causa um
   * erro e mostro MessageDialog e finalizo a consulta.
   */
  public void semItens() {
      try {
          // With no rows, getValueAt(0, 0) throws, and the catch treats that as "nothing found":
          // it hides the frame, shows the dialog and moves focus.
          jTabela.getValueAt(0, 0);
      } catch (Exception e) {
          jframe.setVisible(false);
          new MeuJDialogo(jframe, "Atenção", "Nenhum produto encontrado.");
          focusAposPesquisaDinamica();
      }
      // With exactly one row, the hooks run without resultador. This works because the filling
      // loop left the static fields holding that single product's data.
      if (model.getRowCount() == 1) {
          jframe.setVisible(false);
          execAposPesquisaDinamico();
          focusAposPesquisaDinamica();
      }
  }

  /**
   * Carrega os dados do produto selecionado nas variáveis estáticas.
   *
   * @param cx
   */
  private void resultador(ConexaoBD cx) {
      // Reads the ID from view column 0 of the selected row. A row must be selected, since
      // getSelectedRow returns -1 when none is.
      idProduto = String.valueOf(jTabela.getValueAt(jTabela.getSelectedRow(), 0));
      // Same column list as setProduto and setTabela, but without id_produto, since the ID comes
      // from the table. The lote subquery takes one active lot (status 1) with quant > 0, earliest
      // validade first, with undated lots last and id_lote breaking ties. It appends " — " and the
      // date as DD/MM/YYYY only when validade is set.
      String select = "SELECT tbl_produto.tiposngpc,tbl_produto.cozinha,tbl_produto.classesngpc, tbl_produto.atacado,tbl_produto.quantatacado,\n"
              + "tbl_produto.precoatacado, tbl_produto.quantreferencia, tbl_produto.id_referencia, tbl_produto.aplicacao, tbl_produto.codigofabricante,\n"
              + "tbl_produto.localizacao, tbl_produto.imagembyte, tbl_produto.ucom, tbl_produto.balanca, tbl_produto.grupoproduto,\n"
              + "tbl_controleestoque.quantidade, tbl_controleestoque.customedio, tbl_produto.caracteristicaproduto, tbl_produto.fabricante,\n"
              + "tbl_produto.id_grupo, tbl_produto.ncm, tbl_produto.cest, tbl_produto.cfop, tbl_produto.origem, tbl_produto.grupotributario,\n"
              + "tbl_produto.preco, tbl_produto.imagem, tbl_produto.codigobarra,\n"
              + "(SELECT CASE WHEN validade IS NULL THEN lote ELSE lote || ' — ' || TO_CHAR(validade, 'DD/MM/YYYY') END from tbl_lote where id_produto = tbl_produto.id_produto AND quant > 0 AND status = 1 ORDER BY validade NULLS LAST, id_lote LIMIT 1) AS lote,\n"
              + "tbl_produto.cst, tbl_produto.icmsaliq, tbl_produto.icmsaliqcred, tbl_produto.icmsaliqst,"
              + "tbl_produto.icmsmvast, tbl_produto.icmsmodbc,\n"
              + "tbl_produto.icmsmodbcst, tbl_produto.icmsredbc,"
              + "tbl_produto.icmsredbcst, tbl_produto.icmstaxaredbc, tbl_produto.grupoipi,\n"
              + "tbl_produto.ipialiq, tbl_produto.grupopis,"
              + "tbl_produto.pisaliq, tbl_produto.pisaliqreais, tbl_produto.grupocofins, tbl_produto.cofinsaliq,\n"
              + "tbl_produto.cofinsaliqreais, tbl_produto.ipialiqreais, txservico, cbenef\n"
              + "FROM tbl_produto INNER JOIN tbl_controleestoque ON tbl_controleestoque.id_produto = tbl_produto.id_produto\n"
              + "WHERE tbl_produto.id_produto =\n";
      // The ID text is appended after the final "=", so the condition compares id_produto with the
      // value taken from column 0. codSQL leaves the result in cx.rs.
      cx.codSQL(select
              + idProduto);
      try {
          // Reads at most one row. If none comes back, every static field except idProduto keeps
          // the value from the previous product.
          if (cx.rs.next()) {
              imprimirCozinha = cx.rs.getBoolean("cozinha");
              ncm = cx.rs.getString("ncm");
              cest = cx.rs.getString("cest");
              cfop = cx.rs.getString("cfop");
              origem = cx.rs.getString("origem");
              grupoTributario = cx.rs.getString("grupotributario");
              atacado = cx.rs.getBoolean("atacado");
              quantAtacado = cx.rs.getBigDecimal("quantatacado");
              precoAtacado = cx.rs.getBigDecimal("precoatacado");
              quantRef = cx.rs.getBigDecimal("quantreferencia");
              idRef = cx.rs.getString("id_referencia");
              codProduto = cx.rs.getString("codigofabricante");
              // A NULL manufacturer code is stored as "", so the form always receives a non-null
              // string for it.
              if (codProduto == null) {
                  codProduto = "";
              }
              grupProduto = cx.rs.getString("grupoproduto");
              caracteristica = cx.rs.getString("caracteristicaproduto");
              fabricante = cx.rs.getString("fabricante");
              preco = cx.rs.getBigDecimal("preco");
              // Only rows whose id_grupo is 15 show the stock quantity, formatted by
              // formatoQuantidade, for example 7.250 as "7.25". Every other group shows the fixed
              // text "S/C".
              if (cx.rs.getInt("id_grupo") != 15) {
                  estoque = "S/C";
              } else {
                  estoque = formatoQuantidade.format(cx.rs.getBigDecimal("quantidade"));
              }
              custoMedio = cx.rs.getBigDecimal("customedio");
              imagemByte = cx.rs.getBytes("imagembyte");
              codBarras = cx.rs.getString("codigobarra");
              aplicacao = cx.rs.getString("aplicacao");
              localizacao = cx.rs.getString("localizacao");
              unidadeComercial = cx.rs.getString("ucom");
              balancaCheckout = cx.rs.getString("balanca");
              tiposngpc = cx.rs.getInt("tiposngpc");
              classesngpc = cx.rs.getInt("classesngpc");
              // The image conversion has its own try block, so a bad image does not stop the lot
              // and tax fields below from loading. If it throws, imageIcon keeps the previous
              // product's icon.
              try {
                  if (imagemByte != null) {
                      imageIcon = new ImageIcon(new ManuseioArquivo().converasaoBufferedImagem(imagemByte));
                  } else {
                      imageIcon = null;
                  }
              } catch (Exception e) {
                  System.err.println(e.getMessage());
              }
              // The subquery yields NULL when no lot qualifies, and that case becomes an empty
              // string.
              if (cx.rs.getString("lote") == null) {
                  lote = "";
              } else {
                  lote = cx.rs.getString("lote");
              }
              txServico = cx.rs.getBoolean("txservico");
              cst = cx.rs.getString("cst");
              grupoPis = cx.rs.getString("grupopis");
              grupoCofins = cx.rs.getString("grupocofins");
              grupoIpi = cx.rs.getString("grupoipi");
              indexModDetBcIcms = cx.rs.getInt("icmsmodbc");
              indexModDetBcIcmsSt = cx.rs.getInt("icmsmodbcst");
              aliqIcms = cx.rs.getBigDecimal("icmsaliq");
              reducaoBcIcms = cx.rs.getBigDecimal("icmsredbc");
              aliqIcmsSt = cx.rs.getBigDecimal("icmsaliqst");
              reducaoBcIcmsSt = cx.rs.getBigDecimal("icmsredbcst");
              margValorAdicSt = cx.rs.getBigDecimal("icmsmvast");
              aliqPercentualPis = cx.rs.getBigDecimal("pisaliq");
              aliqReaisPis = cx.rs.getBigDecimal("pisaliqreais");
              aliqPercentualCofins = cx.rs.getBigDecimal("cofinsaliq");
              aliqReaisCofins = cx.rs.getBigDecimal("cofinsaliqreais");
              aliqPercentualIpi = cx.rs.getBigDecimal("ipialiq");
              aliqReaisIpi = cx.rs.getBigDecimal("ipialiqreais");
              cbenef = cx.rs.getString("cbenef");
          }
      } catch (SQLException e) {
          System.err.println(e.getMessage());
      }
      // Runs whether or not a row was found or an SQLException occurred, so the hooks always get
      // called, seeing the fields as they stand at that point.
      jframe.setVisible(false);
      execAposPesquisaDinamico();
      focusAposPesquisaDinamica();
  }

  public void limparTabela() {
      linha = 0;
      // Removing index 0 once for each row that was there leaves the model empty. linha is reset
      // first, so the next fill starts writing again at row 0.
      if (model.getRowCount() > 0) {
          for (int x = model.getRowCount(); x > 0; x--) {
              model.removeRow(0);
          }
      }
  }

  public void setProduto(String idP, ConexaoBD cx) {
      // Same columns as resultador's query. Here the ID is passed in by the caller instead of
      // being read from the table selection.
      String select = "SELECT tbl_produto.atacado, tbl_produto.cozinha, tbl_produto.tiposngpc, tbl_produto.classesngpc, tbl_produto.quantatacado,\n"
              + "tbl_produto.precoatacado, tbl_produto.quantreferencia, tbl_produto.id_referencia, tbl_produto.aplicacao, tbl_produto.codigofabricante,\n"
              + "tbl_produto.localizacao, tbl_produto.imagembyte, tbl_produto.ucom, tbl_produto.balanca, tbl_produto.grupoproduto, tbl_controleestoque.quantidade,\n"
              + "tbl_controleestoque.customedio, tbl_produto.caracteristicaproduto, tbl_produto.fabricante, tbl_produto.id_grupo, tbl_produto.ncm,\n"
              + "tbl_produto.cest, tbl_produto.cfop, tbl_produto.origem, tbl_produto.grupotributario, tbl_produto.preco, tbl_produto.imagem, tbl_produto.codigobarra,\n"
              + "(SELECT CASE WHEN validade IS NULL THEN lote ELSE lote || ' — ' || TO_CHAR(validade, 'DD/MM/YYYY') END FROM tbl_lote WHERE id_produto = tbl_produto.id_produto AND quant > 0 AND status = 1 ORDER BY validade NULLS LAST, id_lote LIMIT 1) AS lote,\n"
              + "tbl_produto.cst, tbl_produto.icmsaliq, tbl_produto.icmsaliqcred, tbl_produto.icmsaliqst, tbl_produto.icmsmvast, tbl_produto.icmsmodbc,\n"
              + "tbl_produto.icmsmodbcst, tbl_produto.icmsredbc, tbl_produto.icmsredbcst, tbl_produto.icmstaxaredbc, tbl_produto.grupoipi,\n"
              + "tbl_produto.ipialiq, tbl_produto.grupopis, tbl_produto.pisaliq, tbl_produto.pisaliqreais, tbl_produto.grupocofins, tbl_produto.cofinsaliq,\n"
              + "tbl_produto.cofinsaliqreais, tbl_produto.ipialiqreais, txservico, cbenef\n"
              + "FROM tbl_produto INNER JOIN tbl_controleestoque ON tbl_controleestoque.id_produto = tbl_produto.id_produto\n"
              + "WHERE tbl_produto.id_produto =\n";
      cx.codSQL(select
              + idP);
      try {
          // A row is added to the model only when the product exists. The values written below go
          // to index linha of that new row.
          if (cx.rs.next()) {
              model.addRow(new Object[]{});
              // idProduto takes the parameter, since this query does not select id_produto.
              idProduto = idP;
              ncm = cx.rs.getString("ncm");
              cest = cx.rs.getString("cest");
              cfop = cx.rs.getString("cfop");
              origem = cx.rs.getString("origem");
              grupoTributario = cx.rs.getString("grupotributario");
              imprimirCozinha = cx.rs.getBoolean("cozinha");
              atacado = cx.rs.getBoolean("atacado");
              quantAtacado = cx.rs.getBigDecimal("quantatacado");
              precoAtacado = cx.rs.getBigDecimal("precoatacado");
              quantRef = cx.rs.getBigDecimal("quantreferencia");
              idRef = cx.rs.getString("id_referencia");
              if (cx.rs.getString("codigofabricante") != null) {
                  codProduto = cx.rs.getString("codigofabricante");
              } else {
                  codProduto = "";
              }
              grupProduto = cx.rs.getString("grupoproduto");
              caracteristica = cx.rs.getString("caracteristicaproduto");
              fabricante = cx.rs.getString("fabricante");
              preco = cx.rs.getBigDecimal("preco");
              if (cx.rs.getInt("id_grupo") != 15) {
                  estoque = "S/C";
              } else {
                  estoque = formatoQuantidade.format(cx.rs.getBigDecimal("quantidade"));
              }
              custoMedio = cx.rs.getBigDecimal("customedio");
              imagemByte = cx.rs.getBytes("imagembyte");
              codBarras = cx.rs.getString("codigobarra");
              aplicacao = cx.rs.getString("aplicacao");
              localizacao = cx.rs.getString("localizacao");
              unidadeComercial = cx.rs.getString("ucom");
              balancaCheckout = cx.rs.getString("balanca");
              tiposngpc = cx.rs.getInt("tiposngpc");
              classesngpc = cx.rs.getInt("classesngpc");
              try {
                  if (imagemByte != null) {
                      imageIcon = new ImageIcon(new ManuseioArquivo().converasaoBufferedImagem(imagemByte));
                  } else {
                      imageIcon = null;
                  }
                  // Unlike resultador, the lot is read inside the image try block, so an exception
                  // from the image conversion also skips this assignment and leaves lote at its
                  // earlier value.
                  if (cx.rs.getString("lote") == null) {
                      lote = "";
                  } else {
                      lote = cx.rs.getString("lote");
                  }
              } catch (Exception e) {
                  System.err.println(e.getMessage());
              }
              txServico = cx.rs.getBoolean("txservico");
              cst = cx.rs.getString("cst");
              grupoPis = cx.rs.getString("grupopis");
              grupoCofins = cx.rs.getString("grupocofins");
              grupoIpi = cx.rs.getString("grupoipi");
              indexModDetBcIcms = cx.rs.getInt("icmsmodbc");
              indexModDetBcIcmsSt = cx.rs.getInt("icmsmodbcst");
              aliqIcms = cx.rs.getBigDecimal("icmsaliq");
              reducaoBcIcms = cx.rs.getBigDecimal("icmsredbc");
              aliqIcmsSt = cx.rs.getBigDecimal("icmsaliqst");
              reducaoBcIcmsSt = cx.rs.getBigDecimal("icmsredbcst");
              margValorAdicSt = cx.rs.getBigDecimal("icmsmvast");
              aliqPercentualPis = cx.rs.getBigDecimal("pisaliq");
              aliqReaisPis = cx.rs.getBigDecimal("pisaliqreais");
              aliqPercentualCofins = cx.rs.getBigDecimal("cofinsaliq");
              aliqReaisCofins = cx.rs.getBigDecimal("cofinsaliqreais");
              aliqPercentualIpi = cx.rs.getBigDecimal("ipialiq");
              aliqReaisIpi = cx.rs.getBigDecimal("ipialiqreais");
              cbenef = cx.rs.getString("cbenef");
          }
          // Fills the new row from the static fields just loaded. The column order matches the
          // model's headers: ID, barcode, manufacturer code, product, feature, manufacturer,
          // price, wholesale quantity, wholesale price, unit, stock.
          model.setValueAt(idP, linha, 0);
          model.setValueAt(codBarras, linha, 1);
          model.setValueAt(codProduto, linha, 2);
          model.setValueAt(grupProduto, linha, 3);
          model.setValueAt(caracteristica, linha, 4);
          model.setValueAt(fabricante, linha, 5);
          model.setValueAt(FormatGeral.formatDinheiro().format(preco), linha, 6);
          // Wholesale quantity and price are written only for wholesale products. Otherwise
          // columns 7 and 8 stay empty.
          if (atacado) {
              model.setValueAt(formatoQuantidade.format(quantAtacado), linha, 7);
              model.setValueAt(FormatGeral.formatDinheiro().format(precoAtacado), linha, 8);
          }
          model.setValueAt(unidadeComercial, linha, 9);
          model.setValueAt(estoque, linha, 10);
          linha++;
      } catch (Exception e) {
          System.err.println(e.getMessage());
      }
  }

  /**
   * Metodo de pesquisa dinamica
   *
   * @param parametro
   */
  public void setTabela(String parametro, ConexaoBD cx) {
      // parametro is placed after WHERE as given, so it must be a complete SQL condition over
      // tbl_produto and tbl_controleestoque columns. Results come back ordered by grupoproduto,
      // and id_produto is selected here so each row carries its own ID.
      cx.codSQL("SELECT tbl_produto.atacado, tbl_produto.cozinha, tbl_produto.tiposngpc, tbl_produto.classesngpc, tbl_produto.quantatacado,"
              + "tbl_produto.precoatacado, tbl_produto.quantreferencia, tbl_produto.id_referencia,"
              + "tbl_produto.aplicacao, tbl_produto.codigofabricante, tbl_produto.localizacao, tbl_produto.imagembyte,"
              + " tbl_produto.ucom, tbl_produto.balanca, tbl_produto.grupoproduto, tbl_controleestoque.quantidade,"
              + "tbl_controleestoque.customedio, tbl_produto.caracteristicaproduto, tbl_produto.fabricante, tbl_produto.id_grupo, tbl_produto.ncm, tbl_produto.cest, tbl_produto.cfop, tbl_produto.origem,"
              + " tbl_produto.id_produto, tbl_produto.grupotributario, tbl_produto.preco, tbl_produto.imagem,"
              + " tbl_produto.codigobarra,"
              + "(SELECT CASE WHEN validade IS NULL THEN lote ELSE lote || ' — ' || TO_CHAR(validade, 'DD/MM/YYYY') END FROM tbl_lote WHERE id_produto = tbl_produto.id_produto AND quant > 0 AND status = 1 ORDER BY validade NULLS LAST, id_lote LIMIT 1) AS lote,"
              + "tbl_produto.cst, tbl_produto.icmsaliq, tbl_produto.icmsaliqcred, tbl_produto.icmsaliqst, tbl_produto.icmsmvast, tbl_produto.icmsmodbc,"
              + "tbl_produto.icmsmodbcst, tbl_produto.icmsredbc, tbl_produto.icmsredbcst, tbl_produto.icmstaxaredbc, tbl_produto.grupoipi,"
              + "tbl_produto.ipialiq, tbl_produto.grupopis, tbl_produto.pisaliq, tbl_produto.pisaliqreais, tbl_produto.grupocofins, tbl_produto.cofinsaliq,"
              + "tbl_produto.cofinsaliqreais, tbl_produto.ipialiqreais, txservico, cbenef "
              + "FROM tbl_produto INNER JOIN tbl_controleestoque ON tbl_controleestoque.id_produto = tbl_produto.id_produto "
              + "WHERE " + parametro + " ORDER BY grupoproduto");
      try {
          // Appends one table row for each result, starting at linha. Earlier rows stay unless
          // limparTabela was called first.
          while (cx.rs.next()) {
              model.addRow(new Object[]{});
              // Every pass overwrites all static fields, so after the loop they hold the last row,
              // which is the one that semItens relies on in the single-result case.
              idProduto = cx.rs.getString("id_produto");
              ncm = cx.rs.getString("ncm");
              cest = cx.rs.getString("cest");
              cfop = cx.rs.getString("cfop");
              origem = cx.rs.getString("origem");
              grupoTributario = cx.rs.getString("grupotributario");
              imprimirCozinha = cx.rs.getBoolean("cozinha");
              atacado = cx.rs.getBoolean("atacado");
              quantAtacado = cx.rs.getBigDecimal("quantatacado");
              precoAtacado = cx.rs.getBigDecimal("precoatacado");
              quantRef = cx.rs.getBigDecimal("quantreferencia");
              idRef = cx.rs.getString("id_referencia");
              if (cx.rs.getString("codigofabricante") != null) {
                  codProduto = cx.rs.getString("codigofabricante");
              } else {
                  codProduto = "";
              }
              grupProduto = cx.rs.getString("grupoproduto");
              caracteristica = cx.rs.getString("caracteristicaproduto");
              fabricante = cx.rs.getString("fabricante");
              preco = cx.rs.getBigDecimal("preco");
              if (cx.rs.getInt("id_grupo") != 15) {
                  estoque = "S/C";
              } else {
                  estoque = formatoQuantidade.format(cx.rs.getBigDecimal("quantidade"));
              }
              custoMedio = cx.rs.getBigDecimal("customedio");
              imagemByte = cx.rs.getBytes("imagembyte");
              codBarras = cx.rs.getString("codigobarra");
              aplicacao = cx.rs.getString("aplicacao");
              localizacao = cx.rs.getString("localizacao");
              unidadeComercial = cx.rs.getString("ucom");
              balancaCheckout = cx.rs.getString("balanca");
              tiposngpc = cx.rs.getInt("tiposngpc");
              classesngpc = cx.rs.getInt("classesngpc");
              try {
                  if (imagemByte != null) {
                      imageIcon = new ImageIcon(new ManuseioArquivo().converasaoBufferedImagem(imagemByte));
                  } else {
                      imageIcon = null;
                  }
                  if (cx.rs.getString("lote") == null) {
                      lote = "";
                  } else {
                      lote = cx.rs.getString("lote");
                  }
              } catch (Exception e) {
                  System.err.println(e.getMessage());
              }

              txServico = cx.rs.getBoolean("txservico");
              cst = cx.rs.getString("cst");
              grupoPis = cx.rs.getString("grupopis");
              grupoCofins = cx.rs.getString("grupocofins");
              grupoIpi = cx.rs.getString("grupoipi");
              indexModDetBcIcms = cx.rs.getInt("icmsmodbc");
              indexModDetBcIcmsSt = cx.rs.getInt("icmsmodbcst");
              aliqIcms = cx.rs.getBigDecimal("icmsaliq");
              reducaoBcIcms = cx.rs.getBigDecimal("icmsredbc");
              aliqIcmsSt = cx.rs.getBigDecimal("icmsaliqst");
              reducaoBcIcmsSt = cx.rs.getBigDecimal("icmsredbcst");
              margValorAdicSt = cx.rs.getBigDecimal("icmsmvast");
              aliqPercentualPis = cx.rs.getBigDecimal("pisaliq");
              aliqReaisPis = cx.rs.getBigDecimal("pisaliqreais");
              aliqPercentualCofins = cx.rs.getBigDecimal("cofinsaliq");
              aliqReaisCofins = cx.rs.getBigDecimal("cofinsaliqreais");
              aliqPercentualIpi = cx.rs.getBigDecimal("ipialiq");
              aliqReaisIpi = cx.rs.getBigDecimal("ipialiqreais");
              cbenef = cx.rs.getString("cbenef");
              // Writes the row from the static fields in the model's column order. Columns 7 and 8
              // are filled only when atacado is true.
              model.setValueAt(idProduto, linha, 0);
              model.setValueAt(codBarras, linha, 1);
              model.setValueAt(codProduto, linha, 2);
              model.setValueAt(grupProduto, linha, 3);
              model.setValueAt(caracteristica, linha, 4);
              model.setValueAt(fabricante, linha, 5);
              model.setValueAt(FormatGeral.formatDinheiro().format(preco), linha, 6);
              if (atacado) {
                  model.setValueAt(formatoQuantidade.format(quantAtacado), linha, 7);
                  model.setValueAt(FormatGeral.formatDinheiro().format(precoAtacado), linha, 8);
              }
              model.setValueAt(unidadeComercial, linha, 9);
              model.setValueAt(estoque, linha, 10);
              linha++;
          }
      } catch (Exception e) {
          System.err.println(e.getMessage());
      }
  }

  private void createKeybindings(JTable table) {
      // JTable's default Enter action in this input map moves the selection to the next row.
      // Binding Enter to an action with the same key in the table's own map replaces it.
      table.getInputMap(JTable.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "Enter");
      // The empty action leaves the selection in place, so the Enter handler in jTabelaKeyReleased
      // loads the row the user actually chose.
      table.getActionMap().put("Enter", new AbstractAction() {
          @Override
          public void actionPerformed(ActionEvent ae) {
              // Ação vazia: o Enter não move a seleção da tabela
          }
      });
  }
    private javax.swing.JMenuItem jMenuItemEditar;
    private javax.swing.JPopupMenu jPopupMenu1;
    private javax.swing.JScrollPane jScrollPane1;
    /**
     * The product list itself. Its model holds the hidden ID in column 0 and the display columns
     * in 1 to 10, and it is filled only through model with the index tracked by linha.
     */
    private javax.swing.JTable jTabela;
    private javax.swing.JLabel lblQuantItens1;

}
