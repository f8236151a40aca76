/*
 * Lets the user load supplier quote spreadsheets in the older .xls format into one table, compare
 * them so each product keeps only its lowest-priced offer, filter rows by supplier, delete rows
 * and write the current table to a new .xls file. Each import first asks for a supplier through a
 * jAltFor dialog, then for a file; every data row becomes an OrcamentoObjeto in listaOrcamentos
 * and a table row tagged with that supplier. Comparing builds listaOrcamentoMenoresPrecos from
 * listaOrcamentos, after which importing is switched off and the cheapest-supplier combo drives
 * the table. The table model, both lists and the running valorTotal are shared by all handlers,
 * and each handler keeps them in step.
 */
package financeiro;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;

import cadastro.cliente.jAltFor;
import cadastro.clientepf.model.FornecedorObjeto;

import core.model.JanelaPrincipalContext;
import core.model.TemaAplicacao;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.LayoutStyle;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CreationHelper;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;

/**
 * Window that owns the quote table; closing it goes through fechar, because the default close
 * operation is set to do nothing.
 */
public class ImportacaoOrcamento extends JFrame {

	/**
	 * Same model the table displays; every handler adds, fills and removes rows through it.
	 */
	private DefaultTableModel model;
	/**
	 * intColuna holds the number of table columns set by setarColunas and bounds which spreadsheet
	 * columns the import reads; linha is the table row the import is currently filling.
	 */
	private int intColuna, linha = -1;
	/**
	 * Supplier name from the latest jAltFor choice; importarPlanilha stamps it on every row it
	 * reads, so it must be set before a file is imported.
	 */
	private String nomeFornecedor;
	/**
	 * Sum of getValorTotal over the rows currently counted. Import adds to it and delete subtracts
	 * from it, while the filter and compare handlers reset it to zero and rebuild it through
	 * atualizarTabela.
	 */
	private double valorTotal = 0;
	/**
	 * Set once comparing has run; from then on, deleting a row also drops it from
	 * listaOrcamentoMenoresPrecos.
	 */
	private boolean orcamentoFoiComparado = false;
	/**
	 * listaOrcamentos keeps every imported row whatever the table shows;
	 * listaOrcamentoMenoresPrecos keeps one copy per product name carrying the lowest price found
	 * by btCompararActionPerformed.
	 */
	private ArrayList<OrcamentoObjeto> listaOrcamentos, listaOrcamentoMenoresPrecos;
	/**
	 * Only used to centre this window over the caller.
	 */
	private JFrame grid;
	/**
	 * Money pattern with two fixed decimals and no mandatory integer digit, so 0.5 formats as
	 * ".50" and 1234.5 gets a thousands group plus two decimals, with separators taken from the
	 * default locale.
	 */
	DecimalFormat df = new DecimalFormat("###,###.00");

	public ImportacaoOrcamento(JFrame grid) {
		// Components must exist before the model is taken from the table and before tema and
		// setarColunas touch them.
		this.initComponents();
		this.grid = grid;
		this.setLocationRelativeTo(grid);

		listaOrcamentos = new ArrayList<OrcamentoObjeto>();

		model = (DefaultTableModel) tbl_orcamentos.getModel();

		URL url = getClass().getResource("/imagens/icone da janela.png");
		Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
		this.setIconImage(iconeTitulo);
		this.setExtendedState(MAXIMIZED_BOTH);

		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				fechar();
			}
		});

		// Same empty model that initComponents installed; setarColunas adds the six columns to it
		// below.
		model = (DefaultTableModel) tbl_orcamentos.getModel();
		listaOrcamentoMenoresPrecos = new ArrayList<OrcamentoObjeto>();
		listaOrcamentos = new ArrayList<OrcamentoObjeto>();
		tema();
		// Must run before any import, since it sets intColuna; while intColuna is still zero the
		// import would copy no cell into the table or the quote objects.
		setarColunas();
		this.setVisible(true);
		jComboBox1.setVisible(false);
		jLabel1.setVisible(false);
		// Comparing stays disabled until an import completes without an I/O error.
		btComparar.setEnabled(false);

	}

	private void tema() {
		panel.setBackground(TemaAplicacao.corInterno);
	}

	/**
	 * Disposes this window and hands control back to the main window, which is re-enabled and
	 * focused through JanelaPrincipalContext.
	 */
	private void fechar() {
		dispose();
		JanelaPrincipalContext.setEnabled(true);
		JanelaPrincipalContext.requestFocus();
	}

	/**
	 * Creates and lays out the widgets and wires each listener to its handler method; the table
	 * starts with an empty model and no columns.
	 */
	private void initComponents() {

		jPopupMenu1 = new JPopupMenu();
		jMenuItem1 = new JMenuItem();
		panel = new JPanel();
		btImportar = new JButton();
		jScrollPane1 = new JScrollPane();
		tbl_orcamentos = new JTable();
		jLabel2 = new JLabel();
		btComparar = new JButton();
		jComboBox1 = new JComboBox<String>();
		jLabel1 = new JLabel();
		jLabel3 = new JLabel();
		jComboBox3 = new JComboBox<String>();
		jLabel4 = new JLabel();
		jButton4 = new JButton();

		jMenuItem1.setText("Deletar");
		jMenuItem1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jMenuItem1ActionPerformed(evt);
			}
		});
		jPopupMenu1.add(jMenuItem1);

		// Closing is left to the windowClosing listener added in the constructor, which calls
		// fechar.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Comparar Orçamentos");
		getContentPane().setLayout(new OverlayLayout(getContentPane()));

		panel.setBackground(new Color(153, 153, 255));
		panel.setForeground(new Color(153, 153, 255));

		btImportar.setFont(new Font("Tahoma", 1, 11)); // NOI18N
		btImportar.setIcon(new ImageIcon(getClass().getResource("/imagens/importar.png"))); // NOI18N
		btImportar.setText("Importar Arquivos Excel");
		btImportar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btImportarActionPerformed(evt);
			}
		});

		tbl_orcamentos.setModel(new DefaultTableModel(new Object[][] {}, new String[] {}));
		// Right-click menu whose single Deletar item is bound to jMenuItem1ActionPerformed.
		tbl_orcamentos.setComponentPopupMenu(jPopupMenu1);
		tbl_orcamentos.setDoubleBuffered(true);
		// The table is disabled, so its cells take no direct edits; the row for the popup is
		// chosen through tbl_orcamentosMousePressed.
		tbl_orcamentos.setEnabled(false);
		tbl_orcamentos.addMouseListener(new MouseAdapter() {
			public void mousePressed(MouseEvent evt) {
				tbl_orcamentosMousePressed(evt);
			}
		});
		jScrollPane1.setViewportView(tbl_orcamentos);

		jLabel2.setFont(new Font("Segoe UI", 1, 12)); // NOI18N
		jLabel2.setText("0 Registros");

		btComparar.setFont(new Font("Segoe UI", 1, 12)); // NOI18N
		btComparar.setText("Comparar Orçamentos");
		btComparar.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				btCompararActionPerformed(evt);
			}
		});

		jComboBox1.setModel(new DefaultComboBoxModel<String>(new String[] { "Todos" }));
		jComboBox1.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent evt) {
				jComboBox1MouseClicked(evt);
			}
		});
		jComboBox1.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jComboBox1ActionPerformed(evt);
			}
		});

		jLabel1.setHorizontalAlignment(SwingConstants.LEFT);
		jLabel1.setText("Selecionar Fornecedor");

		jLabel3.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel3.setText("Selecionar fornecedor com os produtos mais baratos");

		// Stays disabled until comparing; its items are the supplier names added on each import.
		jComboBox3.setEnabled(false);
		jComboBox3.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jComboBox3ActionPerformed(evt);
			}
		});

		jLabel4.setFont(new Font("Segoe UI", 1, 14));
		jLabel4.setHorizontalAlignment(SwingConstants.CENTER);
		jLabel4.setText("R$ 0,00");

		jButton4.setFont(new Font("Tahoma", 1, 11)); // NOI18N
		jButton4.setIcon(new ImageIcon(getClass().getResource("/imagens/importar.png"))); // NOI18N
		jButton4.setText("Exportar Para Excel");
		jButton4.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent evt) {
				jButton4ActionPerformed(evt);
			}
		});

		GroupLayout panelLayout = new GroupLayout(panel);
		panel.setLayout(panelLayout);
		panelLayout.setHorizontalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addComponent(jScrollPane1, GroupLayout.Alignment.TRAILING)
				.addGroup(panelLayout.createSequentialGroup().addContainerGap()
						.addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(panelLayout.createSequentialGroup().addComponent(jLabel2)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, -1, Short.MAX_VALUE)
										.addComponent(jLabel4, GroupLayout.PREFERRED_SIZE, 177,
												GroupLayout.PREFERRED_SIZE))
								.addGroup(panelLayout.createSequentialGroup()
										.addComponent(btImportar, GroupLayout.PREFERRED_SIZE, 191,
												GroupLayout.PREFERRED_SIZE)
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addComponent(btComparar, GroupLayout.PREFERRED_SIZE, 185,
												GroupLayout.PREFERRED_SIZE)
										.addGap(30, 30, 30)
										.addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
												.addComponent(jLabel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(jComboBox3, 0,
														GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addGap(18, 18, 18)
										.addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
												.addComponent(jLabel1, GroupLayout.DEFAULT_SIZE, 278, Short.MAX_VALUE)
												.addComponent(jComboBox1, 0,
														GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 101, Short.MAX_VALUE)
										.addComponent(jButton4, GroupLayout.PREFERRED_SIZE, 191,
												GroupLayout.PREFERRED_SIZE)))
						.addContainerGap()));
		panelLayout.setVerticalGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(panelLayout.createSequentialGroup().addGap(15, 15, 15)
						.addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(jLabel3)
								.addComponent(jLabel1))
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
								.addComponent(jComboBox3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(btImportar).addComponent(btComparar).addComponent(jComboBox1,
										GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jButton4))
						.addGap(28, 28, 28)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 335, Short.MAX_VALUE).addGap(18, 18, 18)
						.addGroup(panelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(panelLayout.createSequentialGroup().addComponent(jLabel2).addGap(6, 6, 6))
								.addGroup(GroupLayout.Alignment.TRAILING, panelLayout.createSequentialGroup()
										.addComponent(jLabel4).addGap(14, 14, 14))))

		);

		getContentPane().add(panel);

		pack();
	}

	/**
	 * Opens a jAltFor dialog owned by this window; its informarFornecedor override receives the
	 * chosen supplier and goes on to the file chooser and the import.
	 */
	private void btImportarActionPerformed(ActionEvent evt) {
		new jAltFor(this, false) {

			@Override
			public void informarFornecedor(FornecedorObjeto fornecedor) {
				// The name is stored for the import and added to both combos; picking the same
				// supplier twice adds a second, identical entry.
				ImportacaoOrcamento.this.nomeFornecedor = fornecedor.getRazaoSocial();
				ImportacaoOrcamento.this.jComboBox1.addItem(ImportacaoOrcamento.this.nomeFornecedor);
				// jComboBox3 starts empty, so the first name added becomes its selection and Swing
				// fires its action listener; no rows have been imported at that point.
				ImportacaoOrcamento.this.jComboBox3.addItem(ImportacaoOrcamento.this.nomeFornecedor);

				// Only .xls files are offered, starting in the user's Desktop folder; HSSFWorkbook
				// reads only this older binary format.
				FileNameExtensionFilter fn = new FileNameExtensionFilter("Planilha excel (*.xls)", "xls");
				JFileChooser fc = new JFileChooser();
				String diretorioPadrao = System.getProperty("user.home") + "/Desktop";
				File dir = new File(diretorioPadrao);
				fc.setCurrentDirectory(dir);
				fc.setAcceptAllFileFilterUsed(false);
				fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
				fc.setFileFilter(fn);
				fc.setDialogTitle("Salvar como");
				fc.setApproveButtonText("Salvar");
				fc.setApproveButtonToolTipText("Salvar como");

				int ret = fc.showOpenDialog(this);
				// Cancelling leaves the supplier name already added to the combos but imports
				// nothing.
				if (ret == JFileChooser.APPROVE_OPTION) {
					ImportacaoOrcamento.this.importarPlanilha(fc.getSelectedFile().getAbsolutePath());
				}
			}
		};
	}

	/**
	 * Reads the first sheet of the workbook at origem and appends one table row and one
	 * OrcamentoObjeto for each data row. It then shows the grand total and enables comparing,
	 * while I/O errors are shown in a dialog.
	 */
	private void importarPlanilha(String origem) {
		try {

			FileInputStream arquivo = new FileInputStream(new File(origem));
			HSSFWorkbook workbook = new HSSFWorkbook(arquivo);
			HSSFSheet sheetOrcamento = workbook.getSheetAt(0);
			Iterator<Row> rowIterator = sheetOrcamento.iterator();
			int countLinha = 0;

			while (rowIterator.hasNext()) {
				countLinha++;

				Row row = rowIterator.next();
				Iterator<Cell> cellIterator = row.cellIterator();

				if (countLinha > 1) {// Pular a primeira linha
					// linha is taken from the current row count, so each data row lands after
					// the rows already in the table, including those from earlier imports.
					linha = model.getRowCount();
					jLabel2.setText((linha + 1) + " Registros");
					model.addRow(new Object[] {});
					OrcamentoObjeto orcamento = new OrcamentoObjeto();
					listaOrcamentos.add(orcamento);
					orcamento.setFornecedor(nomeFornecedor);

					while (cellIterator.hasNext()) {
						Cell cell = cellIterator.next();
						Object valor;

						// Date-formatted numeric cells become formatted date text; every other
						// cell is forced to string type, so numbers and text are read the same
						// way.
						if (cell.getCellType() == CellType.NUMERIC && DateUtil.isCellDateFormatted(cell)) {
							// data
							Object valorNaoFormatado = cell.getDateCellValue();

							valor = Datas.getDataViewV().format(valorNaoFormatado);
						} else {
							cell.setCellType(CellType.STRING);
							valor = FabioUtil.textoSimples(cell.getStringCellValue());
						}

						// Matches the cell's column index against 0 to intColuna - 1, so cells
						// past the sixth column are dropped, and columns the iterator does not
						// return leave their table cell empty.
						for (int coluna = 0; coluna < intColuna; coluna++) {

							if (cell.getColumnIndex() == coluna) {

								model.setValueAt(valor, linha, coluna);

								// Only columns 0 to 3 feed the quote object: barcode, product,
								// quantity parsed as an integer, and price. A price cell of
								// "12,50" becomes 12.5 once the comma is swapped for a point.
								switch (coluna) {
								case 0:
									orcamento.setCodigoDeBarras(valor.toString());
									break;
								case 1:
									orcamento.setProduto(valor.toString());
									break;
								case 2:
									orcamento.setQuantidade(Integer.parseInt(valor.toString()));
									break;
								case 3:
									orcamento.setPreco(Double.parseDouble(valor.toString().replace(",", ".")));
									break;

								}

							}

						}

					}



					// Whatever the sheet had in columns 4 and 5 is overwritten with the object's
					// computed total and the current supplier name.
					valorTotal += orcamento.getValorTotal();
					model.setValueAt(orcamento.getValorTotal(), linha, 4);
					model.setValueAt(nomeFornecedor, linha, model.getColumnCount() - 1);

				}

			}

			arquivo.close();

			// valorTotal is not reset here, so the label shows the sum over every import so far.
			jLabel4.setText("Valor Total R$ " + df.format(valorTotal));

			btComparar.setEnabled(true);

		} catch (FileNotFoundException e) {
			JOptionPane.showMessageDialog(this, e.getMessage());

			System.out.println("Arquivo Excel não encontrado!");
		} catch (IOException ex) {
			JOptionPane.showMessageDialog(this, ex.getMessage());
		}

	}

	/**
	 * Turns each table row back into an OrcamentoObjeto and appends it to listaOrcamentos; the
	 * list is not cleared first, so entries already there stay alongside the new ones.
	 */
	public void salvarObjeto() {

		for (int i = 0; i < model.getRowCount(); i++) {
			OrcamentoObjeto orcamento = new OrcamentoObjeto();
			orcamento.setCodigoDeBarras(model.getValueAt(i, 0).toString());
			orcamento.setProduto(model.getValueAt(i, 1).toString());
			orcamento.setQuantidade(Integer.parseInt(model.getValueAt(i, 2).toString()));
			orcamento.setPreco(Double.parseDouble(model.getValueAt(i, 3).toString().replace(",", ".")));
			orcamento.setFornecedor(model.getValueAt(i, 4).toString());

			listaOrcamentos.add(orcamento);
		}

	}

	/**
	 * Passes the press and the table to a shared utility; the Deletar item then reads
	 * tbl_orcamentos.getSelectedRow.
	 */
	private void tbl_orcamentosMousePressed(MouseEvent evt) {
		FabioUtil.SelecionaAoClicarTabela(tbl_orcamentos, evt);
	}

	/**
	 * Deletes the selected row. The first listaOrcamentos entry with the same barcode (column 0)
	 * and supplier (column 5) is removed and its total taken off valorTotal, and after comparing
	 * the matching cheapest-list entry is removed too.
	 */
	private void jMenuItem1ActionPerformed(ActionEvent evt) {

		int row = tbl_orcamentos.getSelectedRow();
		boolean linhaEncontrada = false;
		for (int i = 0; i < listaOrcamentos.size(); i++) {

			// Barcode plus supplier identify a quote; when several entries share both, only the
			// first in list order is removed.
			if (listaOrcamentos.get(i).getCodigoDeBarras().equals(model.getValueAt(row, 0).toString())
					&& listaOrcamentos.get(i).getFornecedor().equals(model.getValueAt(row, 5).toString())) {
				valorTotal -= listaOrcamentos.get(i).getValorTotal();
				linhaEncontrada = true;
				listaOrcamentos.remove(i);
				break;
			}

		}

		// Before comparing, listaOrcamentoMenoresPrecos is still empty, so this step is skipped.
		if (orcamentoFoiComparado) {
			for (int i = 0; i < listaOrcamentoMenoresPrecos.size(); i++) {

				if (listaOrcamentoMenoresPrecos.get(i).getCodigoDeBarras().equals(model.getValueAt(row, 0).toString())
						&& listaOrcamentoMenoresPrecos.get(i).getFornecedor()
								.equals(model.getValueAt(row, 5).toString())) {
					listaOrcamentoMenoresPrecos.remove(i);
					break;
				}

			}

		}

		// the row is removed only after both lists were matched against it
		if (linhaEncontrada) {
			model.removeRow(row);
		}

		// Labels are refreshed even when no entry matched and the row stayed.
		jLabel2.setText(model.getRowCount() + " Registros");
		jLabel4.setText("Valor Total R$ " + df.format(valorTotal));

	}

	/**
	 * Builds listaOrcamentoMenoresPrecos and shows it. Importing and comparing are switched off
	 * and the cheapest-supplier combo is enabled, and this happens even when the table is empty.
	 */
	private void btCompararActionPerformed(ActionEvent evt) {

		btImportar.setEnabled(false);
		jComboBox3.setEnabled(true);
		btComparar.setEnabled(false);
		orcamentoFoiComparado = true;

		if (model.getRowCount() == 0) {
			JOptionPane.showMessageDialog(this, "Nenhum orçamento foi importado");
		} else {

			// For each quote, objAux starts as a copy of it and is replaced by the first entry in
			// list order with the same product name and a lower price; only copies are written, so
			// the imported objects stay unchanged.
			for (OrcamentoObjeto orcamento : listaOrcamentos) {

				OrcamentoObjeto objAux = new OrcamentoObjeto();
				objAux.setCodigoDeBarras(orcamento.getCodigoDeBarras());
				objAux.setProduto(orcamento.getProduto());
				objAux.setQuantidade(orcamento.getQuantidade());
				objAux.setPreco(orcamento.getPreco());
				objAux.setFornecedor(orcamento.getFornecedor());

				for (OrcamentoObjeto orcamentoComparado : listaOrcamentos) {

					if (orcamento.getProduto().equals(orcamentoComparado.getProduto())) {

						if (orcamento.getPreco() > orcamentoComparado.getPreco()) {
							objAux.setCodigoDeBarras(orcamentoComparado.getCodigoDeBarras());
							objAux.setProduto(orcamentoComparado.getProduto());
							objAux.setQuantidade(orcamentoComparado.getQuantidade());
							objAux.setPreco(orcamentoComparado.getPreco());
							objAux.setFornecedor(orcamentoComparado.getFornecedor());
							break;
						}

					}

				}

				// The merge keeps one entry per product name: a new product is appended, and an
				// existing one is overwritten only by a strictly lower price, so ties keep the
				// offer seen first. Example: X sells A at 10 and Y sells A at 8; X's pass yields
				// Y's offer and adds A at 8, then Y's pass yields A at 8 again and changes
				// nothing, leaving one row for Y.
				if (listaOrcamentoMenoresPrecos.size() == 0) {
					listaOrcamentoMenoresPrecos.add(objAux);
				} else {
					boolean produtoEstaNaLista = false;
					for (OrcamentoObjeto orc : listaOrcamentoMenoresPrecos) {

						if (objAux.getProduto().equals(orc.getProduto())) {
							produtoEstaNaLista = true;

							if (objAux.getPreco() < orc.getPreco()) {
								orc.setCodigoDeBarras(objAux.getCodigoDeBarras());
								orc.setProduto(objAux.getProduto());
								orc.setQuantidade(objAux.getQuantidade());
								orc.setPreco(objAux.getPreco());
								orc.setFornecedor(objAux.getFornecedor());
								break;
							}

						}

					}
					if (!produtoEstaNaLista) {
						listaOrcamentoMenoresPrecos.add(objAux);
					}

				}

			}
			// The table and total are rebuilt from the cheapest list, with linha counting from 0
			// because atualizarTabela fills the row index it is given.
			limparTabela();
			int linha = 0;
			valorTotal = 0;

			for (OrcamentoObjeto orcamento : listaOrcamentoMenoresPrecos) {
				atualizarTabela(orcamento, linha);
				linha++;
			}

			jLabel2.setText(model.getRowCount() + " Registros");
			jLabel4.setText("Valor Total R$ " + df.format(valorTotal));
		}

	}

	private void jComboBox1ActionPerformed(ActionEvent evt) {
		limparTabela();
		int linha = 0;
		valorTotal = 0;

		for (OrcamentoObjeto orcamento : listaOrcamentos) {
			if (orcamento.getFornecedor().equals(jComboBox1.getSelectedItem())
					|| jComboBox1.getSelectedItem().equals("Todos")) {

				atualizarTabela(orcamento, linha);
				linha++;
			}

		}

		jLabel4.setText("Valor Total R$ " + df.format(valorTotal));
		jLabel2.setText(model.getRowCount() + " Registros");
	}

	private void jComboBox1MouseClicked(MouseEvent evt) {

	}

	/**
	 * Shows only cheapest-list entries whose supplier is selected in jComboBox3, so the total sums
	 * the products for which that supplier has the lowest price.
	 */
	private void jComboBox3ActionPerformed(ActionEvent evt) {
		limparTabela();
		valorTotal = 0;
		int linha = 0;

		for (OrcamentoObjeto orcamento : listaOrcamentoMenoresPrecos) {
			if (orcamento.getFornecedor().equals(jComboBox3.getSelectedItem())) {

				atualizarTabela(orcamento, linha);
				linha++;
			}
		}

		jLabel4.setText("Valor Total R$ " + df.format(valorTotal));
		jLabel2.setText(model.getRowCount() + " Registros");

	}

	/**
	 * Appends a row and fills it at index linha, so linha must equal the row count before the
	 * call; callers keep this by clearing the table and counting from 0. Price and total are
	 * stored as df-formatted text, while valorTotal grows by the unformatted total.
	 */
	private void atualizarTabela(OrcamentoObjeto orcamento, int linha) {
		model.addRow(new Object[] {});
		model.setValueAt(orcamento.getCodigoDeBarras(), linha, 0);
		model.setValueAt(orcamento.getProduto(), linha, 1);
		model.setValueAt(orcamento.getQuantidade(), linha, 2);
		model.setValueAt(df.format(orcamento.getPreco()), linha, 3);
		model.setValueAt(df.format(orcamento.getValorTotal()), linha, 4);
		model.setValueAt(orcamento.getFornecedor(), linha, 5);

		valorTotal += orcamento.getValorTotal();

	}

	/**
	 * Asks for a destination path starting at the Desktop and exports there; ".xls" is always
	 * appended, so a chosen name "orcamento" is written as "orcamento.xls".
	 */
	private void jButton4ActionPerformed(ActionEvent evt) {

		FileNameExtensionFilter fn = new FileNameExtensionFilter("Planilha excel (*.xls)", "xls");
		JFileChooser fc = new JFileChooser();

		String diretorioPadrao = System.getProperty("user.home") + "/Desktop";
		File dir = new File(diretorioPadrao);
		fc.setCurrentDirectory(dir);

		fc.setAcceptAllFileFilterUsed(false);
		fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fc.setFileFilter(fn);
		fc.setDialogTitle("Salvar como");
		fc.setApproveButtonText("Salvar");
		fc.setApproveButtonToolTipText("Salvar como");

		int ret = fc.showOpenDialog(this);

		if (ret == JFileChooser.APPROVE_OPTION) {

			exportarPlanilha(fc.getSelectedFile().getAbsolutePath() + ".xls");

		}

	}

	/**
	 * Writes a sheet named "Orcamento" with headers in row 0 and table row i in sheet row i + 1;
	 * errors creating or writing the file are printed and reported in a dialog.
	 */
	public void exportarPlanilha(String origem) {

		HSSFWorkbook workbook = new HSSFWorkbook();

		CellStyle cellStyleQuan = workbook.createCellStyle();
		CreationHelper createHelper = workbook.getCreationHelper();
		cellStyleQuan.setDataFormat(createHelper.createDataFormat().getFormat("0.000"));

		CellStyle cellStyle = workbook.createCellStyle();
		createHelper = workbook.getCreationHelper();
		cellStyle.setDataFormat(createHelper.createDataFormat().getFormat("0.00"));

		HSSFSheet sheet = workbook.createSheet("Orcamento");

		Row row = sheet.createRow(0);

		Cell cellRa = row.createCell(0);
		cellRa.setCellValue("Código Barras");
		cellRa = row.createCell(1);
		cellRa.setCellValue("Produto");
		cellRa = row.createCell(2);
		cellRa.setCellValue("Quantidade");
		cellRa = row.createCell(3);
		cellRa.setCellValue("Valor Unitário");
		cellRa = row.createCell(4);
		cellRa.setCellValue("Valor Total");
		cellRa = row.createCell(5);
		cellRa.setCellValue("Fornecedor");

		// Values come from the table as it is shown now, so the file matches the current filter or
		// comparison.
		for (int i = 0; i < model.getRowCount(); i++) {
			row = sheet.createRow(i + 1);

			int cellnum = 0;
			Cell cellNome = row.createCell(cellnum++);
			cellNome.setCellValue(model.getValueAt(i, 0).toString());

			cellNome = row.createCell(cellnum++);
			cellNome.setCellValue(model.getValueAt(i, 1).toString());

			cellNome = row.createCell(cellnum++);
			cellNome.setCellValue(model.getValueAt(i, 2).toString());

			cellNome = row.createCell(cellnum++);
			// Columns 3 and 4 are turned back into numbers through a shared helper and given the
			// three-decimal format; barcode, product, quantity and supplier are written as text.
			cellNome.setCellValue(Double.valueOf(FabioUtil.tirarCifrao(model.getValueAt(i, 3).toString())));
			cellNome.setCellStyle(cellStyleQuan);

			cellNome = row.createCell(cellnum++);
			cellNome.setCellValue(Double.valueOf(FabioUtil.tirarCifrao(model.getValueAt(i, 4).toString())));
			cellNome.setCellStyle(cellStyleQuan);

			cellNome = row.createCell(cellnum++);
			cellNome.setCellValue((model.getValueAt(i, 5).toString()));

		}

		try {
			FileOutputStream out = new FileOutputStream(new File(origem));
			workbook.write(out);
			out.close();
			JOptionPane.showMessageDialog(this, "Arquivo Excel criado com sucesso!");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Erro na edição do arquivo!");

		} catch (IOException e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(this, "Erro na edição do arquivo!");
		}

	}

	/**
	 * The row count is read once, because each removeRow(0) shifts the remaining rows up and
	 * shrinks the count.
	 */
	private void limparTabela() {
		int x = model.getRowCount();

		for (int i = 0; i < x; i++) {
			model.removeRow(0);
		}
	}

	/**
	 * Adds the six column headers to the model and records their count in intColuna, which bounds
	 * the columns importarPlanilha reads.
	 */
	public void setarColunas() {
		String colunas[] = { "Código de Barras", "Produto", "Quantidade a ser comprada", "Custo Unitário", "Custo Total",
				"Fornecedor" };

		intColuna = colunas.length;

		for (int i = 0; i < intColuna; i++) {
			model.addColumn(colunas[i]);
		}
	}

	// Variables declaration - do not modify
	private JButton btComparar;
	private JButton btImportar;
	private JButton jButton4;
	private JComboBox<String> jComboBox1;
	private JComboBox<String> jComboBox3;
	private JLabel jLabel1;
	private JLabel jLabel2;
	private JLabel jLabel3;
	private JLabel jLabel4;
	private JMenuItem jMenuItem1;
	private JPopupMenu jPopupMenu1;
	private JScrollPane jScrollPane1;
	private JPanel panel;
	private JTable tbl_orcamentos;
	// End of variables declaration

}
