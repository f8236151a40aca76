/*
 * Runs a Swing window for creating, editing, printing and billing a service order. The form holds
 * client data, vehicle or equipment details, a table of service and product rows, dates, status
 * and totals. carregarOS fills the form from tbl_os and its related tables. salvar writes it back:
 * it inserts or updates the order, replaces its tbl_os_servico rows and stores the XML that
 * criarXML builds from the form. Linked sales orders live in listaPedidos, produtoVend and
 * totalDosPedidosVinculados; carregandoItemPedido fills them and the row edit and delete handlers
 * clear them. Billing runs through fazerPagamento, and salvarOS then locks the form through
 * desativarPG.
 */
package cadastro.os;

import norvotor.ui.metodos.Datas;
import norvotor.ui.metodos.FabioUtil;
import norvotor.ui.metodos.FormatGeral;

import cadastro.CadastroContext;
import cadastro.Equipamento;
import cadastro.Veiculos;
import cadastro.informarcliente.legacy.InformarCliente;
import cadastro.os.objeto.PedidoOSObjeto;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.StaxDriver;

import conexao.ConexaoBD;

import core.carrinho.model.ListProd;
import core.model.JanelaPrincipalContext;
import core.model.TemaAplicacao;
import core.model.TipoRamoAtividade;

import fiscal.xml.os.Dest;
import fiscal.xml.os.Emit;
import fiscal.xml.os.EquipamentoObjeto;
import fiscal.xml.os.Execultar;
import fiscal.xml.os.OrdemServicoXmlLegado;
import fiscal.xml.os.Servicos;
import fiscal.xml.os.Total;
import fiscal.xml.os.Veiculo;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Pattern;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.OverlayLayout;
import javax.swing.SwingConstants;
import javax.swing.border.SoftBevelBorder;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.text.DateFormatter;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

/**
 * Every action that opens a child window disables this frame first, and the frame only becomes
 * usable again once something calls setEnabled(true) on it. The client search callback below shows
 * this, re-enabling the frame through grid. Keep that pairing when adding new dialogs, or the
 * frame stays locked.
 */
public class OS extends JFrame {

	/**
	 * Client id kept as text so it can be spliced into SQL. It is null until a client is chosen.
	 * Ids between 1000000 and 2000000 belong to tbl_clientepf and larger ones to tbl_clientepj,
	 * and both carregarCliente and salvar choose tables by these ranges.
	 */
	private String idCliente;
	/**
	 * Model of tabela. Column 0 holds the quantity text, which is null for plain service rows.
	 * Column 1 holds the description and column 2 the formatted money value that
	 * atualizarValorTotalOS sums. A non-empty column 0 is how the handlers recognise rows that
	 * came from linked orders.
	 */
	private final DefaultTableModel model; //container
	/**
	 * Last sum computed by atualizarValorTotalOS. The amount actually saved is read from
	 * txValorTotal, which the user may also edit by hand.
	 */
	private BigDecimal valorTotal;
	/**
	 * idOS stays null until the first salvar inserts tbl_os and takes the RETURNING id. idPedido
	 * is the single linked order read from the idpedido column, kept apart from the comma list in
	 * idpedidos. xml holds the full text of the latest criarXML run, declaration included.
	 */
	private String idPedido,idOS, idVeiculo, telefone2 = "",xml;
	/**
	 * Set only by desativarPG. While true, the table handlers refuse to open, change or delete
	 * rows.
	 */
	private boolean faturado;
	/**
	 * Payment breakdown written into the XML totals. All start at zero; carregarDetalhesOS reloads
	 * them from tbl_os and salvarOS replaces them with the amounts received from the payment flow.
	 */
	private BigDecimal dinheiro, cartaoCredito, cartaoDebito, cheque, pospago, valorLiquido,desconto;
	/**
	 * Fixed when the window is built and printed by criarXML as the totals date, so it is the
	 * opening time rather than the save time.
	 */
	private Date data;
	/**
	 * Alias of this frame, needed inside the anonymous callback classes where this refers to the
	 * anonymous object rather than the window.
	 */
	private OS grid;
	private String idEquipamento;
	/**
	 * Running sum of the net value of every item of every linked order. It is reset to zero
	 * whenever the links are dropped, and it is shown in txValorPedidoVinculado.
	 */
	private BigDecimal totalDosPedidosVinculados = BigDecimal.ZERO;
	/**
	 * Collects one ListProd per item of each linked order. It is handed to PagarOS at billing
	 * together with listaPedidos.
	 */
	private final ProdutoVendSeraDeletado produtoVend;
	/**
	 * Linked orders with their per-order totals. It is used to reject a second link of the same id
	 * and to build the idpedidos text on save.
	 */
	private final ArrayList<PedidoOSObjeto> listaPedidos;
	private JTextField TXAno;
	private JFormattedTextField TXCPF;
	private JTextField TXChassi;
	private JTextField TXCor;
	private JTextField TXFROTA;
	private JTextField TXKM;
	private JTextField TXMarca;
	private JTextField TXModelo;
	private JTextField TXMotorista;
	private JTextField TXPlaca;
	private JButton bADD;
	private JButton bADD1;
	private JButton bCliente;
	private JButton bOS;
	private JButton bPDF;
	private JButton bSalvar;
	private JButton bSalvar1;
	private JComboBox<String> cbStatus;
	private JMenuItem jAlterar;
	private JButton jButton1;
	private JButton jButton2;
	private JButton jButtonPesquisarEquipamento;
	private JButton jButtonPesquisarVeiculo;
	private JMenuItem jDeletar;
	private JLabel jLabel1;
	private JLabel jLabel10;
	private JLabel jLabel11;
	private JLabel jLabel12;
	private JLabel jLabel13;
	private JLabel jLabel14;
	private JLabel jLabel15;
	private JLabel jLabel16;
	private JLabel jLabel17;
	private JLabel jLabel18;
	private JLabel jLabel19;
	private JLabel jLabel2;
	private JLabel jLabel20;
	private JLabel jLabel21;
	private JLabel jLabel22;
	private JLabel jLabel23;
	private JLabel jLabel24;
	private JLabel jLabel25;
	private JLabel jLabel26;
	private JLabel jLabel28;
	private JLabel jLabel3;
	private JLabel jLabel31;
	private JLabel jLabel32;
	private JLabel jLabel34;
	private JLabel jLabel36;
	private JLabel jLabel37;
	private JLabel jLabel4;
	private JLabel jLabel5;
	private JLabel jLabel6;
	private JLabel jLabel7;
	private JLabel jLabel8;
	private JLabel jLabel9;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JPanel jPanel4;
	private JPanel jPanelAssitenciaTecnica;
	private JPanel jPanelMecanica;
	private JPopupMenu jPopupMenu1;
	private JScrollPane jScrollPane1;
	private JScrollPane jScrollPane2;
	private JScrollPane jScrollPane3;
	private JLabel lblID;
	private JTable tabela;
	private JTextField txBairro;
	private JTextField txCPF;
	private JTextField txCidade;
	private JTextField txCliente;
	private JTextField txComplemento;
	private JTextField txEndereco;
	private JFormattedTextField txEntrada;
	private JLabel txIdViculo;
	private JTextField txImei;
	private JTextField txMarca;
	private JTextField txModelo;
	private JTextField txNumero;
	private JTextPane txObsGerais;
	private JTextPane txOcorrencia;
	private JFormattedTextField txSaida;
	private JTextField txSenha;
	private JTextField txTel;
	private JTextField txTipoDeEquipamento;
	private JFormattedTextField txValorPedidoVinculado;
	private JFormattedTextField txValorTotal;
	
	/**
	 * initComponents must run first because every component field, tabela included, is created
	 * there; the model and column widths can only be read afterwards. The constructor ends with
	 * setVisible(true), so building an OS shows an empty form at once. Callers then use carregarOS
	 * to load a saved order into it.
	 */
	public OS() {
		initComponents();
		grid = this;
		valorTotal = BigDecimal.ZERO;
		produtoVend = new ProdutoVendSeraDeletado();
		URL url = getClass().getResource("/imagens/icone da janela.png");
		Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
		setIconImage(iconeTitulo);
		setExtendedState(MAXIMIZED_BOTH);
		// Closing is routed to fechar because initComponents sets DO_NOTHING_ON_CLOSE. Without
		// this listener the close button would do nothing and the main window would never be
		// re-enabled.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				fechar();
			}
		});
		// The cast works because initComponents installs an anonymous DefaultTableModel subclass.
		// Holding it lets rows be added and removed directly.
		model = (DefaultTableModel) tabela.getModel();
		TableColumnModel colunaModelo = tabela.getColumnModel();
		// The quantity column (0) and value column (2) are held between 150 and 200 pixels, so the
		// description column takes the remaining width.
		colunaModelo.getColumn(0).setMinWidth(150);
		colunaModelo.getColumn(0).setPreferredWidth(150);
		colunaModelo.getColumn(0).setMaxWidth(200);
		colunaModelo.getColumn(2).setMinWidth(150);
		colunaModelo.getColumn(2).setPreferredWidth(150);
		colunaModelo.getColumn(2).setMaxWidth(200);			
		txValorTotal.setValue(BigDecimal.ZERO);
		// Only auto-parts businesses see the vehicle panel and only electronics businesses see the
		// equipment panel. Any other activity type sees neither, though the hidden fields are
		// still read by criarXML and salvar.
		if (CadastroContext.tipoRamoAtividade != TipoRamoAtividade.AUTOPECA) {
			jPanelMecanica.setVisible(false);
		}
		if (CadastroContext.tipoRamoAtividade != TipoRamoAtividade.ELETRONICO) {
			jPanelAssitenciaTecnica.setVisible(false);
		}
		// Applied after initComponents so that the theme colours replace the fixed greys set
		// there.
		tema();

		txValorPedidoVinculado.setValue(BigDecimal.ZERO);
		// All payment amounts share one ZERO instance. This causes no trouble because BigDecimal
		// is immutable and every later change assigns a new object.
		BigDecimal decimal = BigDecimal.ZERO;
		desconto = decimal;
		valorLiquido=decimal;
		cheque = decimal;
		cartaoDebito = decimal;
		cartaoCredito = decimal;
		dinheiro = decimal;
		pospago = decimal;
		// Captured once here; criarXML prints it as the document date on every later save.
		data = new Date();
		listaPedidos  = new ArrayList<>();
		
		setVisible(true);
	}
	/**
	 * Overrides the hard-coded panel and label colours from initComponents with the current theme,
	 * for the panels and the two red ID labels.
	 */
	private void tema(){
		jPanel1.setBackground(TemaAplicacao.corDestaque);
		jPanel3.setBackground(TemaAplicacao.corInterno);
		jPanel2.setBackground(TemaAplicacao.corInterno);
		jPanelMecanica.setBackground(TemaAplicacao.corInterno);
		jPanel4.setBackground(TemaAplicacao.corInterno);
		jPanelAssitenciaTecnica.setBackground(TemaAplicacao.corInterno);
		lblID.setForeground(TemaAplicacao.corLetra1);
		txIdViculo.setForeground(TemaAplicacao.corLetra1);
	}
	/**
	 * Picks the client table by id range. For example, 1500000 reads tbl_clientepf and 2500000
	 * reads tbl_clientepj. An id of 0, 1000000 or exactly 2000000 matches neither branch and
	 * leaves the client fields untouched. Rows are read from cx.rs, which codSQLExepion fills, and
	 * a found row goes through setarCliente so idCliente is set too.
	 */
	private void carregarCliente(int idC, ConexaoBD cx) throws SQLException{		
		if (idC > 1000000 && idC < 2000000) {
			cx.codSQLExepion("select * from tbl_clientepf where id_clientepf = " + idC);
			if (cx.rs.next()) {
				setarCliente(cx.rs.getString("nome"), cx.rs.getString("cpf"), cx.rs.getString("tel1"),
						cx.rs.getString("logadouro"), cx.rs.getString("numero"), cx.rs.getString("complemento"),
						cx.rs.getString("bairro"), cx.rs.getString("cidade"), Integer.toString(idC), cx.rs.getString("tel2"));
			}
		} else if (idC > 2000000) {
			cx.codSQLExepion("select * from tbl_clientepj where id_clientepj = " + idC);
			if (cx.rs.next()) {
				// For juridical clients the fantasia and cnpj columns stand in for nome and cpf,
				// so both kinds of client fill the same fields.
				setarCliente(cx.rs.getString("fantasia"), cx.rs.getString("cnpj"), cx.rs.getString("tel1"),
						cx.rs.getString("logadouro"), cx.rs.getString("numero"), cx.rs.getString("complemento"),
						cx.rs.getString("bairro"), cx.rs.getString("cidade"), Integer.toString(idC), cx.rs.getString("tel2"));
			}
		}
	}
	/**
	 * Each codSQLExepion call replaces cx.rs, so every result must be fully read before the next
	 * query. That is why idVeiculo and idEquipamento are copied out of the tbl_os row before the
	 * order, equipment, service and vehicle queries reuse cx. status is the number already parsed
	 * by carregarOS, where 3 means billed.
	 */
	private void carregarDetalhesOS(String id,int status,ConexaoBD cx) throws SQLException{
		cx.codSQLExepion("select * from tbl_os where id_os = " + id);
		if (cx.rs.next()) {
			// Payment amounts are reloaded so that a reprint of a billed order shows the same
			// breakdown when criarXML runs again.
			dinheiro = cx.rs.getBigDecimal("dinheiro");
			cartaoDebito = cx.rs.getBigDecimal("cartaod");
			cheque = cx.rs.getBigDecimal("cheque");
			pospago = cx.rs.getBigDecimal("pospago");	
			desconto = cx.rs.getBigDecimal("desconto");
			txOcorrencia.setText(cx.rs.getString("obs"));
			idVeiculo = cx.rs.getString("id_veiculo");
			idEquipamento = cx.rs.getString("id_equipamento");

			// A null timestamp leaves the date field empty instead of formatting nothing.
			if (cx.rs.getTimestamp("entrada1") != null) {
				txEntrada.setText(Datas.getDataHoraViewV().format(cx.rs.getTimestamp("entrada1")));
			}
			if (cx.rs.getTimestamp("saida1") != null) {
				txSaida.setText(Datas.getDataHoraViewV().format(cx.rs.getTimestamp("saida1")));
			}
			txObsGerais.setText(cx.rs.getString("obsfinal"));
			TXKM.setText(cx.rs.getString("km"));
			TXMotorista.setText(cx.rs.getString("motorista"));
			TXCPF.setText(cx.rs.getString("cpf"));
			txValorTotal.setValue(cx.rs.getBigDecimal("valortotal"));	
			// The valorbruto column feeds valorLiquido, the same pairing salvarOS uses when
			// writing it back.
			valorLiquido = cx.rs.getBigDecimal("valorbruto");
			
			idPedido = cx.rs.getString("idpedido");
			// salvar stores the list as ids each followed by a comma, or as the text null when
			// nothing is linked, hence the equals("null") test. String.split drops the trailing
			// empty piece, so "12,15," gives the ids 12 and 15.
			String idPedidos = cx.rs.getString("idpedidos");
			if (idPedidos != null && !idPedidos.equals("null")) {
				String [] pedidos = idPedidos.split(Pattern.quote(","));
				for (String pedido : pedidos) {
					// A billed order (status 3) keeps its links whatever each linked order's
					// current status is. Otherwise only orders still at status 2 are relinked, and
					// any other order is reported and left out of this session's link list.
					if (status == 3) {
						cx.codSQLExepion("SELECT * FROM tbl_pedido WHERE id_pedido =" + pedido);
					} else {
						cx.codSQLExepion("SELECT * FROM tbl_pedido WHERE status  = 2 AND id_pedido =" + pedido);
					}

					if (!cx.rs.next() && status != 3) {
						JOptionPane.showMessageDialog(this,
								"Pedido n." + pedido + " não está mais em aberto, não há mais vínculo com a OS.");
					} else {
						// addNaTabela is false because the order's items were already saved as
						// tbl_os_servico rows and return in the service loop below. Adding them
						// here would show them twice. This call only rebuilds produtoVend,
						// listaPedidos and the linked total.
						carregandoItemPedido(pedido,null,false);
					}
				}
			} else if(idPedido != null){
				// Records with a single order in the idpedido column, and no list, follow the same
				// status rules as above.
				if (status == 3) {
					cx.codSQLExepion("SELECT * FROM tbl_pedido WHERE id_pedido =" + idPedido);
				} else {
					cx.codSQLExepion("SELECT * FROM tbl_pedido WHERE status = 2 AND id_pedido =" + idPedido);
				}
				if (!cx.rs.next() && status != 3) {
					JOptionPane.showMessageDialog(this,
							"Pedido n." + idPedido + " não está mais em aberto, não há mais vínculo com a OS.");
				} else {
					carregandoItemPedido(idPedido,null,false);
				}
			}
			// The tipo table's id is aliased as a so the joined row still supplies descricao, nome
			// and the equipment columns shown in the equipment panel.
			cx.codSQLExepion(
					"SELECT tbl_tipo_equipamento.id_equipamento AS a, * FROM tbl_equipamento  INNER JOIN tbl_tipo_equipamento ON tbl_equipamento.id_tipo_equipamento = tbl_tipo_equipamento.id_equipamento INNER JOIN tbl_marca_equipamento ON tbl_equipamento.id_marca_equipamento = tbl_marca_equipamento.id_marca_equipamento WHERE tbl_equipamento.id_equipamento = "
							+ idEquipamento);
			if (cx.rs.next()) {
				txTipoDeEquipamento.setText(cx.rs.getString("descricao"));
				txMarca.setText(cx.rs.getString("nome"));
				txModelo.setText(cx.rs.getString("modelo"));
				txImei.setText(cx.rs.getString("imei"));
				txSenha.setText(cx.rs.getString("senha"));
			}
		}
		// Rows are appended after any rows already in the model. The index starts at the current
		// count so setValueAt hits each new row.
		cx.codSQLExepion("select * from tbl_os_servico where id_os =" + id);
		int row = model.getRowCount();
		while (cx.rs.next()) {
			Object[] obj = new Object[0];
			model.addRow(obj);
			// Quantities are stored with a dot and shown with a comma, for example 2.5 shows as
			// 2,5. Plain service rows have no quantity and keep column 0 empty, which the delete
			// and edit handlers rely on.
			if(cx.rs.getString("quantidade") != null){
				model.setValueAt(cx.rs.getString("quantidade").replace(".", ","), row, 0);
			}			
			model.setValueAt(cx.rs.getString("detalhe"), row, 1);
			model.setValueAt(FormatGeral.formatDinheiro().format(cx.rs.getBigDecimal("valor")), row, 2);
			row++;
		}
		// With no vehicle on the order the query ends in = null, which matches no row, so the
		// vehicle fields stay empty.
		cx.codSQLExepion("select * from tbl_veiculo where id_veiculo =" + idVeiculo);
		if (cx.rs.next()) {
			TXFROTA.setText(cx.rs.getString("frota"));
			TXPlaca.setText(cx.rs.getString("placa"));
			TXChassi.setText(cx.rs.getString("chassi"));
			TXMarca.setText(cx.rs.getString("marca"));
			TXModelo.setText(cx.rs.getString("modelo"));
			TXAno.setText(cx.rs.getString("ano"));
			TXCor.setText(cx.rs.getString("cor"));
		}
	}
	/**
	 * Public entry point for opening a saved order. Both numbers are parsed leniently: a malformed
	 * status becomes 0 (ORÇAMENTO) and a malformed client id becomes 0, which loads no client.
	 * Status 3 locks the form through desativarPG instead of selecting an index, because the combo
	 * only gains its fourth item there. One connection serves both loads, and any SQL error is
	 * shown in a dialog with the form left partly filled.
	 */
	public void carregarOS(String idCliente, String id,String status) {
		// idOS is set before loading so that later saves update this order instead of inserting a
		// new one.
		idOS = id;		
		lblID.setText(id);
		int stat = 0,idC = 0;	
		
		try {
			stat = Integer.valueOf(status);
			idC = Integer.valueOf(idCliente);
		} catch (Exception e) {}		
		if(stat == 3){
			desativarPG();
		}else{
			cbStatus.setSelectedIndex(stat);
		}
		try (ConexaoBD cx = new ConexaoBD()) {
			carregarCliente(idC,cx);	
			carregarDetalhesOS(id,stat,cx);
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}
	/**
	 * Builds the document from the current form, not from the database. It copies the OS number,
	 * dates, company data, client, description, service rows, totals, vehicle and equipment into
	 * the fiscal.xml.os objects and serialises them with XStream. The returned copy has no
	 * declaration header, while the xml field keeps the full text. On any error it shows the
	 * message and returns an empty string.
	 */
	private String criarXML() {
		String termo = "";
		try (ConexaoBD cx = new ConexaoBD()) {
			// termo takes the informacao text of that inf_versao row and is passed on as the terms
			// text of the document. It stays empty if the row is missing.
			cx.codSQLExepion("select * from inf_versao where id_versao = 866");
			if (cx.rs.next()) {
				termo = cx.rs.getString("informacao");
			}
			String  rSocial,fantasia,cnpj, ei,endereco,numero,complemento,cidade,bairro,tel,tel2,site,email;
			// Company fields default to null, so a missing tbl_dadosdaempresa row yields empty
			// emitter values instead of an error.
			email = site = complemento = tel2 = ei = tel = bairro = cidade = numero = endereco = cnpj = fantasia = rSocial = null;
			cx.codSQLExepion("select * from tbl_dadosdaempresa");
			if (cx.rs.next()) {
				rSocial = cx.rs.getString("razaosocial");
				fantasia = cx.rs.getString("fantasia");
				cnpj = cx.rs.getString("cnpj");
				ei = cx.rs.getString("ie");
				endereco = cx.rs.getString("endereco");
				numero = cx.rs.getString("numero");
				complemento = cx.rs.getString("complemento");
				cidade = cx.rs.getString("cidade");
				bairro = cx.rs.getString("bairro");
				tel = cx.rs.getString("tel1");
				tel2 = cx.rs.getString("tel2");
				site = cx.rs.getString("site");
				email = cx.rs.getString("email");
			}
			fiscal.xml.os.OS os = new fiscal.xml.os.OS();
			os.setNumero(idOS);
			os.setDataEnt(txEntrada.getText().trim());
			os.setDatSai(txSaida.getText().trim());

			Emit emit = new Emit();
			os.addEmit(emit);
			emit.setRsocial(rSocial);
			emit.setFantasia(fantasia);
			emit.setCnpj(cnpj);
			emit.setIe(ei);
			emit.setLogadouro(endereco);
			emit.setNumero(numero);
			emit.setCidade(cidade);
			emit.setBairro(bairro);
			emit.setTel(tel);
			emit.setTel2(tel2);
			emit.setComplemento(complemento);
			emit.setSite(site);
			emit.setEmail(email);

			Dest dest = new Dest();
			os.addDest(dest);
			dest.setNome(txCliente.getText().trim());
			// Punctuation is stripped so the document carries digits only. For example,
			// 111.222.333-44 becomes 11122233344, and a CNPJ loses its dots, slash and dash the
			// same way.
			dest.setCpf(txCPF.getText().trim().replace(".", "").replace("-", "").replace("/", ""));
			dest.setLogadouro(txEndereco.getText().trim());
			dest.setNumero(txNumero.getText().trim());
			dest.setCidade(txCidade.getText().trim());
			dest.setBairro(txBairro.getText().trim());
			// Only brackets and dashes are removed, so (11) 2222-3333 becomes 11 22223333 with the
			// space kept.
			dest.setTel(txTel.getText().trim().replace("(", "").replace(")", "").replace("-", ""));
			dest.setTel2(telefone2);

			Execultar executar = new Execultar();
			os.addExecultar(executar);
			executar.setDescricao(txOcorrencia.getText().trim());
			executar.setTermo(termo);
			executar.setObs(txObsGerais.getText().trim());
			// Uses the shown combo text, so after desativarPG the document reads OS FATURADO.
			executar.setStatus(cbStatus.getSelectedItem() + "");

			int row = model.getRowCount();
			for (int i = 0; i < row; i++) {
				Servicos servicos = new Servicos();
				os.addServicos(servicos);
				servicos.setQuantidade(model.getValueAt(i, 0) + "");
				servicos.setServico(model.getValueAt(i, 1) + "");
				// A row whose value comes out as the exact text 0.00 gets no valor element, so
				// zero-priced lines print without an amount. The same rule applies to the overall
				// total below.
				String valorX = FabioUtil.tirarCifrao((String) model.getValueAt(i, 2));
				if (!valorX.equals("0.00")) {
					servicos.setValor(valorX);
				}
			}

			Total total = new Total();
			os.addTotal(total);
			String valorX = FabioUtil.tirarCifrao(txValorTotal.getText());
			if (!valorX.equals("0.00")) {
				total.setValorTotal(valorX);
			}			
			// compareTo returns 1 only for amounts above zero, so unused payment methods are left
			// out of the document entirely.
			if(dinheiro.compareTo(BigDecimal.ZERO)==1){
				total.setDinheiro(FormatGeral.formatDinheiro().format(dinheiro));
			}
			if(cartaoCredito.compareTo(BigDecimal.ZERO)==1){
				total.setCartaoCredito(FormatGeral.formatDinheiro().format(cartaoCredito));
			}
			if(cartaoDebito.compareTo(BigDecimal.ZERO)==1){
				total.setCartaoDebito(FormatGeral.formatDinheiro().format(cartaoDebito));
			}
			if(cheque.compareTo(BigDecimal.ZERO)==1){
				total.setCheque(FormatGeral.formatDinheiro().format(cheque));
			}
			if(pospago.compareTo(BigDecimal.ZERO)==1){
				total.setPospago(FormatGeral.formatDinheiro().format(pospago));
			}
			if(valorLiquido.compareTo(BigDecimal.ZERO)==1){
				total.setValorBruto(FormatGeral.formatDinheiro().format(valorLiquido));
			}
			if(desconto.compareTo(BigDecimal.ZERO)==1){
				total.setDesconto(FormatGeral.formatDinheiro().format(desconto));
			}
			// Datas.dataHoraView formats the time the window was built, not the time of this save.
			total.setData(Datas.dataHoraView(data));
			
			Veiculo veiculo = new Veiculo();
			os.addVeiculo(veiculo);
			veiculo.setMotorista(TXMotorista.getText().toUpperCase().trim());
			veiculo.setFrota(TXFROTA.getText().toUpperCase().trim());
			// Spaces are removed and letters upper-cased, so abc 1234 becomes ABC1234.
			veiculo.setPlaca(TXPlaca.getText().replace(" ", "").toUpperCase());
			veiculo.setMarca(TXMarca.getText().toUpperCase().trim());
			veiculo.setModelo(TXModelo.getText().toUpperCase().trim());
			veiculo.setKm(TXKM.getText().toUpperCase().trim());
			veiculo.setCor(TXCor.getText().toUpperCase().trim());
			veiculo.setChassi(TXChassi.getText().toUpperCase().trim());
			veiculo.setCpf(TXCPF.getText().replace(" ", "").replace("-", "").replace(".", ""));
			
			EquipamentoObjeto equipamento = new EquipamentoObjeto();
			os.setEquipamento(equipamento);
			equipamento.setIdEquipamento(idEquipamento);
			equipamento.setTipoEquipamento(txTipoDeEquipamento.getText().toUpperCase().trim());
			equipamento.setModelo(txModelo.getText().toUpperCase().trim());
			equipamento.setMarcaEquipamento(txMarca.getText().toUpperCase().trim());
			equipamento.setImei(txImei.getText().toUpperCase().trim());
			equipamento.setSenha(txSenha.getText().toUpperCase().trim());

			XStream xStream = new XStream(new StaxDriver());
			OrdemServicoXmlLegado.configurar(xStream);
			// xml keeps the declaration, and only the returned copy loses it. The returned copy is
			// what salvar and salvarOS store in the impressao column.
			xml = xStream.toXML(os);
			return xml.replace("<?xml version='1.0' encoding='UTF-8'?>", "");
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
		return "";
	}
	/**
	 * Fills plate, model, year and colour and adopts the given vehicle id; the other vehicle
	 * fields keep their text. salvarVeiculo recomputes idVeiculo from frota, placa and chassi on
	 * every save, so the id set here lasts only until then.
	 */
	public void setarVeiculo(String placa, String modelo, String ano, String cor, String id_Veiculo) {
		TXPlaca.setText(placa);
		TXModelo.setText(modelo);
		TXAno.setText(ano);
		TXCor.setText(cor);
		idVeiculo = id_Veiculo;
	}
	/**
	 * Single place that fills the client block and idCliente. idCliente may be null, as the clear
	 * action passes. telefone2 is held only in memory because no field shows it, and criarXML
	 * prints it as the second phone.
	 */
	public void setarCliente(String cliente, String cpf, String tel, String endereco, String numero,
			String complemento, String bairro, String cidade, String idCliente,String tel2) {
		
		txCliente.setText(cliente);
		txCPF.setText(cpf);
		txTel.setText(tel);
		txEndereco.setText(endereco);
		txNumero.setText(numero);
		txComplemento.setText(complemento);
		txBairro.setText(bairro);
		txCidade.setText(cidade);
		telefone2 = tel2;
		this.idCliente = idCliente;
	}
	/**
	 * Disposes the frame and re-enables and focuses the main window through
	 * JanelaPrincipalContext.
	 */
	private void fechar() {
		dispose();
		JanelaPrincipalContext.setEnabled(true);
		JanelaPrincipalContext.requestFocus();
	}
	/**
	 * Creates every component, wires each listener to its handler method below and lays out the
	 * four panels. All component fields stay null until this runs, which is why the constructor
	 * calls it first.
	 */
	private void initComponents() {

		jPopupMenu1 = new JPopupMenu();
		jAlterar = new JMenuItem();
		jDeletar = new JMenuItem();
		jPanel4 = new JPanel();
		jPanel1 = new JPanel();
		jLabel1 = new JLabel();
		txCliente = new JTextField();
		jLabel2 = new JLabel();
		txCPF = new JTextField();
		jLabel3 = new JLabel();
		txEndereco = new JTextField();
		jLabel4 = new JLabel();
		txNumero = new JTextField();
		jLabel5 = new JLabel();
		txComplemento = new JTextField();
		txBairro = new JTextField();
		jLabel6 = new JLabel();
		jLabel7 = new JLabel();
		txCidade = new JTextField();
		jLabel8 = new JLabel();
		txTel = new JTextField();
		bCliente = new JButton();
		jPanel2 = new JPanel();

		jLabel11 = new JLabel();

		jPanel3 = new JPanel();
		jScrollPane2 = new JScrollPane();
		tabela = new JTable();
		bADD = new JButton();
		jLabel9 = new JLabel();
		jLabel16 = new JLabel();
		txValorTotal = new JFormattedTextField();
		bSalvar = new JButton();
		bPDF = new JButton();
		cbStatus = new JComboBox<>();
		jLabel12 = new JLabel();
		lblID = new JLabel();
		bOS = new JButton();
		jLabel24 = new JLabel();
		jScrollPane3 = new JScrollPane();
		txObsGerais = new JTextPane();
		jLabel25 = new JLabel();
		jLabel26 = new JLabel();
		txEntrada = new JFormattedTextField();
		jButton1 = new JButton();
		txSaida = new JFormattedTextField();
		jButton2 = new JButton();
		bSalvar1 = new JButton();
		bADD1 = new JButton();
		jLabel28 = new JLabel();
		txValorPedidoVinculado = new JFormattedTextField();
		jLabel23 = new JLabel();
		txIdViculo = new JLabel();

		jPanelMecanica = new JPanel();
		TXCor = new JTextField();
		jLabel15 = new JLabel();
		TXAno = new JTextField();
		jLabel14 = new JLabel();
		TXModelo = new JTextField();
		jLabel13 = new JLabel();
		TXPlaca = new JTextField();
		jLabel10 = new JLabel();
		jLabel17 = new JLabel();
		TXMotorista = new JTextField();
		jLabel18 = new JLabel();
		jLabel19 = new JLabel();
		TXFROTA = new JTextField();
		jLabel20 = new JLabel();
		TXChassi = new JTextField();
		jLabel21 = new JLabel();
		TXMarca = new JTextField();
		jLabel22 = new JLabel();
		TXKM = new JTextField();
		TXCPF = new JFormattedTextField();
		jButtonPesquisarVeiculo = new JButton();
		jScrollPane1 = new JScrollPane();
		txOcorrencia = new JTextPane();

		jPanelAssitenciaTecnica = new JPanel();

		jLabel31 = new JLabel();
		jLabel34 = new JLabel();
		txImei = new JTextField();

		jLabel36 = new JLabel();
		txSenha = new JTextField();

		jLabel37 = new JLabel();
		txModelo = new JTextField();

		jLabel32 = new JLabel();
		jButtonPesquisarEquipamento = new JButton();
		txTipoDeEquipamento = new JTextField();

		txMarca = new JTextField();

		jAlterar.setText("Alterar");
		jAlterar.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jAlterarActionPerformed(evt);
			}
		});
		jPopupMenu1.add(jAlterar);

		jDeletar.setText("Deletar");
		jDeletar.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jDeletarActionPerformed(evt);
			}
		});
		jPopupMenu1.add(jDeletar);

		// Closing is handled by the window listener added in the constructor, which calls fechar.
		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Ordem de serviço");
		// OverlayLayout stacks its children. jPanel4 is the only child added, so it fills the
		// frame.
		getContentPane().setLayout(new OverlayLayout(getContentPane()));

		jPanel1.setBackground(new java.awt.Color(153, 153, 153));
		jPanel1.setBorder(new SoftBevelBorder(javax.swing.border.BevelBorder.RAISED));

		jLabel1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel1.setForeground(new java.awt.Color(255, 255, 255));
		jLabel1.setText("Cliente");

		// The client fields are read-only and change only through setarCliente. Their disabled
		// text colour is black so they stay readable.
		txCliente.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txCliente.setEnabled(false);
		txCliente.setSelectedTextColor(new java.awt.Color(0, 0, 0));

		jLabel2.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel2.setForeground(new java.awt.Color(255, 255, 255));
		jLabel2.setText("CPF/CNPJ");

		txCPF.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txCPF.setEnabled(false);
		txCPF.setSelectedTextColor(new java.awt.Color(0, 0, 0));

		jLabel3.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel3.setForeground(new java.awt.Color(255, 255, 255));
		jLabel3.setText("Endereço");

		txEndereco.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txEndereco.setEnabled(false);
		txEndereco.setSelectedTextColor(new java.awt.Color(0, 0, 0));

		jLabel4.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel4.setForeground(new java.awt.Color(255, 255, 255));
		jLabel4.setText("Número");

		txNumero.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txNumero.setEnabled(false);
		txNumero.setSelectedTextColor(new java.awt.Color(0, 0, 0));

		jLabel5.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel5.setForeground(new java.awt.Color(255, 255, 255));
		jLabel5.setText("Complemento");

		txComplemento.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txComplemento.setEnabled(false);
		txComplemento.setSelectedTextColor(new java.awt.Color(0, 0, 0));

		txBairro.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txBairro.setEnabled(false);
		txBairro.setSelectedTextColor(new java.awt.Color(0, 0, 0));

		jLabel6.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel6.setForeground(new java.awt.Color(255, 255, 255));
		jLabel6.setText("Bairro");

		jLabel7.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel7.setForeground(new java.awt.Color(255, 255, 255));
		jLabel7.setText("Cidade");

		txCidade.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txCidade.setEnabled(false);
		txCidade.setSelectedTextColor(new java.awt.Color(0, 0, 0));

		jLabel8.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel8.setForeground(new java.awt.Color(255, 255, 255));
		jLabel8.setText("Tel");

		txTel.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txTel.setEnabled(false);
		txTel.setSelectedTextColor(new java.awt.Color(0, 0, 0));

		bCliente.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		bCliente.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/funcionario (2).png"))); // NOI18N
		bCliente.setText("Cliente");
		bCliente.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bClienteActionPerformed(evt);
			}
		});

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(
				jPanel1Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel1Layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING, false)
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
												.addComponent(jLabel3).addComponent(jLabel6))
										.addPreferredGap(ComponentPlacement.RELATED)
										.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
												.addGroup(jPanel1Layout.createSequentialGroup().addComponent(txEndereco)
														.addGap(18, 18, 18).addComponent(jLabel4)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(txNumero, GroupLayout.PREFERRED_SIZE, 83,
																GroupLayout.PREFERRED_SIZE))
												.addGroup(
														jPanel1Layout.createSequentialGroup()
																.addComponent(txBairro, GroupLayout.PREFERRED_SIZE, 254,
																		GroupLayout.PREFERRED_SIZE)
																.addGap(18, 18, 18).addComponent(jLabel7)
																.addPreferredGap(ComponentPlacement.UNRELATED)
																.addComponent(txCidade)))
										.addGap(18, 18, 18)
										.addGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING)
												.addGroup(
														jPanel1Layout.createSequentialGroup().addComponent(jLabel8)
																.addPreferredGap(ComponentPlacement.RELATED)
																.addComponent(txTel, GroupLayout.PREFERRED_SIZE, 186,
																		GroupLayout.PREFERRED_SIZE))
												.addGroup(jPanel1Layout.createSequentialGroup().addComponent(jLabel5)
														.addPreferredGap(ComponentPlacement.RELATED)
														.addComponent(txComplemento, GroupLayout.PREFERRED_SIZE, 124,
																GroupLayout.PREFERRED_SIZE))))
								.addGroup(jPanel1Layout.createSequentialGroup()
										.addComponent(bCliente, GroupLayout.PREFERRED_SIZE, 127,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(jLabel1)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(txCliente, GroupLayout.PREFERRED_SIZE, 386,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(jLabel2)
										.addPreferredGap(ComponentPlacement.RELATED).addComponent(txCPF,
												GroupLayout.PREFERRED_SIZE, 168, GroupLayout.PREFERRED_SIZE)))
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel1Layout
				.createSequentialGroup().addContainerGap()
				.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE).addComponent(jLabel1)
						.addComponent(txCliente, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel2)
						.addComponent(txCPF, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addComponent(bCliente))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(jPanel1Layout.createParallelGroup(Alignment.BASELINE).addComponent(jLabel3)
						.addComponent(txEndereco, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel4)
						.addComponent(txNumero, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel5).addComponent(txComplemento, GroupLayout.PREFERRED_SIZE, -1,
								GroupLayout.PREFERRED_SIZE))
				.addPreferredGap(ComponentPlacement.RELATED)
				.addGroup(jPanel1Layout
						.createParallelGroup(Alignment.BASELINE).addComponent(jLabel6).addComponent(txBairro,
								GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel7).addComponent(txCidade, GroupLayout.PREFERRED_SIZE, -1,
								GroupLayout.PREFERRED_SIZE)
						.addComponent(jLabel8)
						.addComponent(txTel, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE))
				.addContainerGap(14, Short.MAX_VALUE)));

		jLabel11.setFont(new java.awt.Font("Tahoma", 1, 11));
		jLabel11.setText("Problema relatado/ ocorrência");

		jPanel3.setBackground(new java.awt.Color(153, 153, 153));

		// canEdit is all false, so cells are never edited in place. Changes go through the
		// OSDetalhe dialog, opened by a double click or by the Alterar menu item.
		tabela.setModel(new javax.swing.table.DefaultTableModel(new Object[][] {},
				new String[] { "Quantidade", "Discriminação do serviço/ Produto", "Valor Total" }) {
			boolean[] canEdit = new boolean[] { false, false, false };

			@Override
			public boolean isCellEditable(int rowIndex, int columnIndex) {
				return canEdit[columnIndex];
			}
		});
		// The popup holds Alterar and Deletar. tabelaMousePressed selects the right-clicked row
		// first, so both actions target that row.
		tabela.setComponentPopupMenu(jPopupMenu1);
		tabela.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent evt) {
				tabelaMouseClicked(evt);
			}

			@Override
			public void mouseEntered(java.awt.event.MouseEvent evt) {
				tabelaMouseEntered(evt);
			}

			@Override
			public void mousePressed(java.awt.event.MouseEvent evt) {
				tabelaMousePressed(evt);
			}
		});
		jScrollPane2.setViewportView(tabela);

		bADD.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		bADD.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
		bADD.setText("ADD Serviços");
		bADD.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bADDActionPerformed(evt);
			}
		});
		bADD.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				bADDKeyPressed(evt);
			}
		});

		jLabel9.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
		jLabel9.setText("ORDEM DE SERVIÇO - ID: ");

		jLabel16.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
		jLabel16.setText("Valor Total");

		txValorTotal.setBackground(new java.awt.Color(0, 0, 0));
		txValorTotal.setForeground(new java.awt.Color(240, 240, 240));
		// Shows the value with the currency sign and two decimals. txValorTotalFocusGained swaps
		// in plain text while the user edits.
		txValorTotal.setFormatterFactory(
				new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤ 0.00"))));
		txValorTotal.setHorizontalAlignment(SwingConstants.CENTER);
		txValorTotal.setDisabledTextColor(new java.awt.Color(240, 240, 240));
		txValorTotal.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
		txValorTotal.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txValorTotalFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				txValorTotalFocusLost(evt);
			}
		});
		txValorTotal.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txValorTotalActionPerformed(evt);
			}
		});
		txValorTotal.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				txValorTotalKeyPressed(evt);
			}
		});

		bSalvar.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		bSalvar.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/salvar.png"))); // NOI18N
		bSalvar.setText("SALVAR INFORMAÇÃO");
		bSalvar.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bSalvarActionPerformed(evt);
			}
		});
		bSalvar.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				bSalvarKeyPressed(evt);
			}
		});

		bPDF.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		bPDF.setIcon(
				new javax.swing.ImageIcon(getClass().getResource("/imagens/fechamento caixa2.png"))); // NOI18N
		bPDF.setText("IMPRIMIR");
		bPDF.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bPDFActionPerformed(evt);
			}
		});

		// The item index is the status number saved in tbl_os: 0 ORÇAMENTO, 1 EXECUTADO, 2
		// FINALIZADO. desativarPG appends OS FATURADO as index 3.
		cbStatus.setModel(new javax.swing.DefaultComboBoxModel<>(
				new String[] { "ORÇAMENTO", "EXECUTADO", "FINALIZADO" }));
		cbStatus.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cbStatusActionPerformed(evt);
			}
		});

		jLabel12.setFont(new java.awt.Font("Tahoma", 1, 11));
		jLabel12.setText("Status OS");

		lblID.setFont(new java.awt.Font("Tahoma", 1, 14));
		lblID.setForeground(new java.awt.Color(153, 0, 0));
		lblID.setText("000");

		bOS.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		bOS.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/dinheiro.png"))); // NOI18N
		bOS.setText("FATURAR OS");
		bOS.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bOSActionPerformed(evt);
			}
		});
		bOS.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				bOSKeyPressed(evt);
			}
		});

		jLabel24.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
		jLabel24.setText("Observações gerais");

		jScrollPane3.setViewportView(txObsGerais);

		jLabel25.setFont(new java.awt.Font("Tahoma", 1, 11));
		jLabel25.setText("DATA DE ENTRADA");

		jLabel26.setFont(new java.awt.Font("Tahoma", 1, 11));
		jLabel26.setText("DATA DE SAÍDA");

		// Entry and exit dates use the dd/MM/yyyy HH:mm pattern. salvar parses their text through
		// Datas before building the SQL timestamps.
		txEntrada.setFormatterFactory(new DefaultFormatterFactory(
				new DateFormatter(new SimpleDateFormat("dd/MM/yyyy HH:mm"))));
		txEntrada.setToolTipText("DD/MM/AAAA HH:MM");
		txEntrada.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txEntradaFocusGained(evt);
			}
		});
		txEntrada.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txEntradaActionPerformed(evt);
			}
		});
		txEntrada.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				txEntradaKeyPressed(evt);
			}
		});

		jButton1.setText("now");
		jButton1.setToolTipText("Data e hora atual");
		jButton1.setFocusable(false);
		jButton1.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton1ActionPerformed(evt);
			}
		});

		txSaida.setFormatterFactory(new DefaultFormatterFactory(
				new DateFormatter(new SimpleDateFormat("dd/MM/yyyy HH:mm"))));
		txSaida.setToolTipText("DD/MM/AAAA HH:MM");
		txSaida.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txSaidaFocusGained(evt);
			}
		});
		txSaida.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txSaidaActionPerformed(evt);
			}
		});
		txSaida.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				txSaidaKeyPressed(evt);
			}
		});

		jButton2.setText("now");
		jButton2.setToolTipText("Data e hora atual");
		jButton2.setFocusable(false);
		jButton2.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButton2ActionPerformed(evt);
			}
		});

		bSalvar1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		bSalvar1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/pospago.png"))); // NOI18N
		bSalvar1.setText("TERMOS");
		bSalvar1.setToolTipText("");
		bSalvar1.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bSalvar1ActionPerformed(evt);
			}
		});
		bSalvar1.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				bSalvar1KeyPressed(evt);
			}
		});

		bADD1.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		bADD1.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/fim.png"))); // NOI18N
		bADD1.setText("Vincular Pedido");
		bADD1.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bADD1ActionPerformed(evt);
			}
		});
		bADD1.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				bADD1KeyPressed(evt);
			}
		});

		jLabel28.setFont(new java.awt.Font("Tahoma", 1, 12)); // NOI18N
		jLabel28.setText("Valor Pedido Vinculado");

		txValorPedidoVinculado.setBackground(new java.awt.Color(0, 0, 0));
		txValorPedidoVinculado.setForeground(new java.awt.Color(255, 255, 255));
		txValorPedidoVinculado.setFormatterFactory(
				new DefaultFormatterFactory(new NumberFormatter(new DecimalFormat("¤ 0.00"))));
		txValorPedidoVinculado.setHorizontalAlignment(SwingConstants.CENTER);
		txValorPedidoVinculado.setDisabledTextColor(new java.awt.Color(240, 240, 240));
		txValorPedidoVinculado.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
		txValorPedidoVinculado.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txValorPedidoVinculadoFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				txValorPedidoVinculadoFocusLost(evt);
			}
		});
		txValorPedidoVinculado.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txValorPedidoVinculadoActionPerformed(evt);
			}
		});
		txValorPedidoVinculado.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				txValorPedidoVinculadoKeyPressed(evt);
			}
		});

		jLabel23.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
		jLabel23.setText("Vinculado ao(s) Pedido(s)- ID: ");

		txIdViculo.setFont(new java.awt.Font("Tahoma", 1, 14)); // NOI18N
		txIdViculo.setForeground(new java.awt.Color(153, 0, 0));

		GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
		jPanel3.setLayout(jPanel3Layout);
		jPanel3Layout.setHorizontalGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel3Layout.createSequentialGroup().addContainerGap().addGroup(jPanel3Layout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanel3Layout.createSequentialGroup()
								.addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
										.addGroup(jPanel3Layout.createSequentialGroup()
												.addComponent(bSalvar1, GroupLayout.PREFERRED_SIZE, 200,
														GroupLayout.PREFERRED_SIZE)
												.addPreferredGap(ComponentPlacement.UNRELATED, GroupLayout.DEFAULT_SIZE,
														Short.MAX_VALUE)
												.addComponent(bSalvar, GroupLayout.PREFERRED_SIZE, 200,
														GroupLayout.PREFERRED_SIZE)
												.addGap(18, 18, Short.MAX_VALUE)
												.addComponent(bPDF, GroupLayout.PREFERRED_SIZE, 201,
														GroupLayout.PREFERRED_SIZE)
												.addGap(18, 18, Short.MAX_VALUE).addComponent(bOS,
														GroupLayout.PREFERRED_SIZE, 190, GroupLayout.PREFERRED_SIZE)
												.addGap(0, 0, Short.MAX_VALUE))
										.addGroup(Alignment.TRAILING,
												jPanel3Layout.createSequentialGroup()
														.addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
																.addGroup(jPanel3Layout.createSequentialGroup()
																		.addGroup(jPanel3Layout
																				.createParallelGroup(Alignment.LEADING)
																				.addComponent(jLabel24).addComponent(
																						jScrollPane3,
																						GroupLayout.DEFAULT_SIZE, 755,
																						Short.MAX_VALUE))
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addGroup(jPanel3Layout.createParallelGroup(
																				Alignment.LEADING)
																				.addComponent(jLabel28)
																				.addComponent(jLabel16))
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addGroup(jPanel3Layout.createParallelGroup(
																				Alignment.LEADING, false)
																				.addComponent(txValorPedidoVinculado,
																						GroupLayout.DEFAULT_SIZE, 218,
																						Short.MAX_VALUE)
																				.addComponent(txValorTotal)))
																.addGroup(jPanel3Layout.createSequentialGroup()
																		.addComponent(jLabel25)
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addComponent(txEntrada,
																				GroupLayout.PREFERRED_SIZE, 137,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addComponent(jButton1,
																				GroupLayout.PREFERRED_SIZE, 43,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(18, 18, 18).addComponent(jLabel26)
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addComponent(txSaida,
																				GroupLayout.PREFERRED_SIZE, 137,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addComponent(jButton2,
																				GroupLayout.PREFERRED_SIZE, 43,
																				GroupLayout.PREFERRED_SIZE)
																		.addGap(18, 18, 18).addComponent(jLabel12)
																		.addPreferredGap(ComponentPlacement.RELATED)
																		.addComponent(cbStatus,
																				GroupLayout.PREFERRED_SIZE, 262,
																				GroupLayout.PREFERRED_SIZE)
																		.addPreferredGap(ComponentPlacement.RELATED,
																				192, Short.MAX_VALUE)))
														.addGap(11, 11, 11)))
								.addGap(18, 18, 18))
						.addGroup(jPanel3Layout.createSequentialGroup().addComponent(jScrollPane2).addContainerGap())
						.addGroup(jPanel3Layout.createSequentialGroup().addComponent(jLabel9)
								.addPreferredGap(ComponentPlacement.RELATED).addComponent(lblID).addGap(53, 53, 53)
								.addComponent(bADD1).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(jLabel23).addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(txIdViculo).addGap(250, 250, 250).addComponent(bADD).addContainerGap(
										GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))));
		jPanel3Layout.setVerticalGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel3Layout.createSequentialGroup().addGap(6, 6, 6)
						.addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE).addComponent(bADD)
								.addComponent(bADD1).addComponent(jLabel9).addComponent(lblID).addComponent(jLabel23)
								.addComponent(txIdViculo))
						.addGap(27, 27, 27).addComponent(jScrollPane2, GroupLayout.DEFAULT_SIZE, 26, Short.MAX_VALUE)
						.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(jLabel24)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addGroup(jPanel3Layout.createParallelGroup(Alignment.LEADING)
								.addGroup(jPanel3Layout.createSequentialGroup()
										.addComponent(jScrollPane3)
										.addGap(10, 10, 10))
								.addGroup(
										Alignment.TRAILING,
										jPanel3Layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE)
												.addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
														.addComponent(jLabel28)
														.addComponent(txValorPedidoVinculado, GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(ComponentPlacement.RELATED)
												.addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE)
														.addComponent(jLabel16).addComponent(txValorTotal,
																GroupLayout.PREFERRED_SIZE, -1,
																GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(ComponentPlacement.UNRELATED)))
						.addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE).addComponent(jLabel25)
								.addComponent(jLabel26)
								.addComponent(txEntrada, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jButton1).addComponent(txSaida, GroupLayout.PREFERRED_SIZE, -1,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jButton2).addComponent(cbStatus, GroupLayout.PREFERRED_SIZE, -1,
										GroupLayout.PREFERRED_SIZE)
								.addComponent(jLabel12))
						.addGap(24, 24, 24)
						.addGroup(jPanel3Layout.createParallelGroup(Alignment.BASELINE).addComponent(bSalvar)
								.addComponent(bPDF).addComponent(bOS).addComponent(bSalvar1))
						.addContainerGap()));

		// The vehicle fields start disabled like the client fields. The focus-lost handlers on
		// frota, placa and chassi look a vehicle up by that single value.
		TXCor.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		TXCor.setEnabled(false);
		TXCor.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXCorFocusGained(evt);
			}
		});
		TXCor.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXCorKeyPressed(evt);
			}
		});

		jLabel15.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel15.setText("COR");

		TXAno.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		TXAno.setEnabled(false);
		TXAno.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXAnoFocusGained(evt);
			}
		});
		TXAno.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXAnoKeyPressed(evt);
			}
		});

		jLabel14.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel14.setText("Ano");

		TXModelo.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		TXModelo.setEnabled(false);
		TXModelo.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXModeloFocusGained(evt);
			}
		});
		TXModelo.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXModeloKeyPressed(evt);
			}
		});

		jLabel13.setFont(new java.awt.Font("Tahoma", 1, 11));
		jLabel13.setText("Modelo");

		TXPlaca.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		TXPlaca.setEnabled(false);
		TXPlaca.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXPlacaFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				TXPlacaFocusLost(evt);
			}
		});
		TXPlaca.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXPlacaKeyPressed(evt);
			}
		});

		jLabel10.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel10.setText("Placa");

		jLabel17.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel17.setText("MOTORISTA");

		TXMotorista.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		TXMotorista.setEnabled(false);
		TXMotorista.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXMotoristaFocusGained(evt);
			}
		});
		TXMotorista.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXMotoristaKeyPressed(evt);
			}
		});

		jLabel18.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel18.setText("CPF");

		jLabel19.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel19.setText("FROTA");

		TXFROTA.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		TXFROTA.setEnabled(false);
		TXFROTA.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXFROTAFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				TXFROTAFocusLost(evt);
			}
		});
		TXFROTA.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXFROTAKeyPressed(evt);
			}
		});

		jLabel20.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel20.setText("CHASSI");

		TXChassi.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		TXChassi.setEnabled(false);
		TXChassi.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXChassiFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				TXChassiFocusLost(evt);
			}
		});
		TXChassi.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXChassiKeyPressed(evt);
			}
		});

		jLabel21.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel21.setText("MARCA");

		TXMarca.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		TXMarca.setEnabled(false);
		TXMarca.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXMarcaFocusGained(evt);
			}
		});
		TXMarca.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXMarcaKeyPressed(evt);
			}
		});

		jLabel22.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel22.setText("KM");

		TXKM.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		TXKM.setEnabled(false);
		TXKM.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXKMFocusGained(evt);
			}
		});
		TXKM.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXKMKeyPressed(evt);
			}
		});

		// The mask lays out eleven digits with dots and a dash. An untouched mask reads as spaces
		// plus punctuation, which is the text the TXCPF focus handlers test for.
		try {
			TXCPF.setFormatterFactory(
					new DefaultFormatterFactory(new javax.swing.text.MaskFormatter("###.###.###-##")));
		} catch (ParseException ex) {
			ex.printStackTrace();
		}
		TXCPF.setEnabled(false);
		TXCPF.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				TXCPFFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				TXCPFFocusLost(evt);
			}
		});
		TXCPF.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				TXCPFActionPerformed(evt);
			}
		});
		TXCPF.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				TXCPFKeyPressed(evt);
			}
		});

		jButtonPesquisarVeiculo.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jButtonPesquisarVeiculo.setIcon(new javax.swing.ImageIcon(getClass().getResource("/imagens/car.png"))); // NOI18N
		jButtonPesquisarVeiculo.setText("Veículo");
		jButtonPesquisarVeiculo.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPesquisarVeiculoActionPerformed(evt);
			}
		});

		GroupLayout jPanelMecanicaLayout = new GroupLayout(jPanelMecanica);
		jPanelMecanica.setLayout(jPanelMecanicaLayout);
		jPanelMecanicaLayout.setHorizontalGroup(jPanelMecanicaLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanelMecanicaLayout.createSequentialGroup()
						.addGroup(jPanelMecanicaLayout.createParallelGroup(Alignment.LEADING)
								.addGroup(jPanelMecanicaLayout.createSequentialGroup().addComponent(jLabel21)
										.addPreferredGap(ComponentPlacement.UNRELATED)
										.addComponent(TXMarca, GroupLayout.PREFERRED_SIZE, 133,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(jLabel13)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(TXModelo, GroupLayout.PREFERRED_SIZE, 153,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(jLabel14)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(TXAno, GroupLayout.PREFERRED_SIZE, 107,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(jLabel15)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(TXCor, GroupLayout.PREFERRED_SIZE, 121,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(jLabel22)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(TXKM, GroupLayout.PREFERRED_SIZE, 91,
												GroupLayout.PREFERRED_SIZE))
								.addGroup(jPanelMecanicaLayout.createSequentialGroup().addComponent(jLabel19)
										.addGap(14, 14, 14)
										.addComponent(TXFROTA, GroupLayout.PREFERRED_SIZE, 102,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(jLabel10)
										.addPreferredGap(ComponentPlacement.RELATED)
										.addComponent(TXPlaca, GroupLayout.PREFERRED_SIZE, 136,
												GroupLayout.PREFERRED_SIZE)
										.addGap(18, 18, 18).addComponent(jLabel20).addPreferredGap(
												ComponentPlacement.UNRELATED)
										.addComponent(TXChassi, GroupLayout.PREFERRED_SIZE, 284,
												GroupLayout.PREFERRED_SIZE)))
						.addGap(0, 0, Short.MAX_VALUE))
				.addGroup(jPanelMecanicaLayout.createSequentialGroup()
						.addComponent(jButtonPesquisarVeiculo, GroupLayout.PREFERRED_SIZE, 127,
								GroupLayout.PREFERRED_SIZE)
						.addGap(18, 18, 18).addComponent(jLabel17, GroupLayout.PREFERRED_SIZE, 70,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(TXMotorista, GroupLayout.PREFERRED_SIZE, 355,
								GroupLayout.PREFERRED_SIZE)
						.addGap(24, 24, 24)
						.addComponent(jLabel18, GroupLayout.PREFERRED_SIZE, 29,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(TXCPF, GroupLayout.PREFERRED_SIZE, 209, GroupLayout.PREFERRED_SIZE)
						.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));
		jPanelMecanicaLayout.setVerticalGroup(jPanelMecanicaLayout.createParallelGroup(Alignment.LEADING)
				.addGroup(Alignment.TRAILING,
						jPanelMecanicaLayout.createSequentialGroup()
								.addGroup(jPanelMecanicaLayout.createParallelGroup(Alignment.LEADING)
										.addComponent(jButtonPesquisarVeiculo, GroupLayout.PREFERRED_SIZE, 25,
												GroupLayout.PREFERRED_SIZE)
										.addGroup(jPanelMecanicaLayout.createParallelGroup(Alignment.BASELINE)
												.addComponent(jLabel17)
												.addComponent(TXMotorista, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(jLabel18)
												.addComponent(TXCPF, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(jPanelMecanicaLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(jLabel19)
										.addComponent(TXFROTA, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel10)
										.addComponent(TXPlaca, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel20)
										.addComponent(TXChassi, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
								.addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE,
										Short.MAX_VALUE)
								.addGroup(jPanelMecanicaLayout.createParallelGroup(Alignment.BASELINE)
										.addComponent(jLabel21)
										.addComponent(TXMarca, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel13)
										.addComponent(TXModelo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel14)
										.addComponent(TXAno, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel15)
										.addComponent(TXCor, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel22)
										.addComponent(TXKM, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
												GroupLayout.PREFERRED_SIZE))
								.addGap(6, 6, 6)));

		jScrollPane1.setViewportView(txOcorrencia);

		jLabel31.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel31.setText("IMEI / N° de Série");

		jLabel34.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel34.setText("Tipo Equipamento");

		// The equipment fields start disabled. They are filled from the equipment search callback
		// or from carregarDetalhesOS.
		txImei.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txImei.setEnabled(false);
		txImei.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txImeiFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				txImeiFocusLost(evt);
			}
		});
		txImei.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				txImeiKeyPressed(evt);
			}
		});

		jLabel36.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel36.setText("Marca");

		txSenha.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txSenha.setEnabled(false);
		txSenha.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txSenhaFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				txSenhaFocusLost(evt);
			}
		});
		txSenha.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txSenhaActionPerformed(evt);
			}
		});
		txSenha.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				txSenhaKeyPressed(evt);
			}
		});

		jLabel37.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel37.setText("Senha");

		txModelo.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txModelo.setEnabled(false);
		txModelo.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txModeloFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				txModeloFocusLost(evt);
			}
		});
		txModelo.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txModeloActionPerformed(evt);
			}
		});
		txModelo.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				txModeloKeyPressed(evt);
			}
		});

		jLabel32.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		jLabel32.setText("Modelo");

		jButtonPesquisarEquipamento.setText("Pesquisar Equipamento");
		jButtonPesquisarEquipamento.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				jButtonPesquisarEquipamentoActionPerformed(evt);
			}
		});

		txTipoDeEquipamento.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txTipoDeEquipamento.setEnabled(false);
		txTipoDeEquipamento.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txTipoDeEquipamentoFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				txTipoDeEquipamentoFocusLost(evt);
			}
		});
		txTipoDeEquipamento.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txTipoDeEquipamentoActionPerformed(evt);
			}
		});
		txTipoDeEquipamento.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				txTipoDeEquipamentoKeyPressed(evt);
			}
		});

		txMarca.setDisabledTextColor(new java.awt.Color(0, 0, 0));
		txMarca.setEnabled(false);
		txMarca.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txMarcaFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				txMarcaFocusLost(evt);
			}
		});
		txMarca.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txMarcaActionPerformed(evt);
			}
		});
		txMarca.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				txMarcaKeyPressed(evt);
			}
		});

		GroupLayout jPanelAssitenciaTecnicaLayout = new GroupLayout(jPanelAssitenciaTecnica);
		jPanelAssitenciaTecnica.setLayout(jPanelAssitenciaTecnicaLayout);
		jPanelAssitenciaTecnicaLayout.setHorizontalGroup(
				jPanelAssitenciaTecnicaLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(jPanelAssitenciaTecnicaLayout.createSequentialGroup()
								.addGroup(jPanelAssitenciaTecnicaLayout
										.createParallelGroup(Alignment.LEADING, false)
										.addGroup(jPanelAssitenciaTecnicaLayout.createSequentialGroup()
												.addComponent(jLabel32).addGap(5, 5, 5).addComponent(txModelo,
														GroupLayout.PREFERRED_SIZE, 152,
														GroupLayout.PREFERRED_SIZE))
										.addComponent(jButtonPesquisarEquipamento, GroupLayout.DEFAULT_SIZE,
												GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addGap(20, 20, 20)
								.addGroup(jPanelAssitenciaTecnicaLayout
										.createParallelGroup(Alignment.LEADING, false)
										.addComponent(jLabel34, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(jLabel31, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE))
								.addGap(5, 5, 5)
								.addGroup(jPanelAssitenciaTecnicaLayout.createParallelGroup(Alignment.LEADING, false)
										.addComponent(txTipoDeEquipamento, GroupLayout.DEFAULT_SIZE, 156,
												Short.MAX_VALUE)
										.addComponent(txImei))
								.addGap(18, 18, 18)
								.addGroup(jPanelAssitenciaTecnicaLayout
										.createParallelGroup(Alignment.TRAILING)
										.addComponent(jLabel37, GroupLayout.PREFERRED_SIZE, 44,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(jLabel36, GroupLayout.PREFERRED_SIZE, 45,
												GroupLayout.PREFERRED_SIZE))
								.addGap(5, 5, 5)
								.addGroup(jPanelAssitenciaTecnicaLayout
										.createParallelGroup(Alignment.LEADING, false)
										.addComponent(txSenha, GroupLayout.PREFERRED_SIZE, 184,
												GroupLayout.PREFERRED_SIZE)
										.addComponent(txMarca))
								.addContainerGap(131, Short.MAX_VALUE)));
		jPanelAssitenciaTecnicaLayout.setVerticalGroup(
				jPanelAssitenciaTecnicaLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(Alignment.TRAILING,
								jPanelAssitenciaTecnicaLayout.createSequentialGroup().addGap(10, 10, 10)
										.addGroup(jPanelAssitenciaTecnicaLayout
												.createParallelGroup(Alignment.LEADING)
												.addComponent(jButtonPesquisarEquipamento, GroupLayout.PREFERRED_SIZE,
														23, GroupLayout.PREFERRED_SIZE)
												.addGroup(jPanelAssitenciaTecnicaLayout
														.createParallelGroup(Alignment.BASELINE)
														.addComponent(jLabel36).addComponent(txMarca,
																GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(txTipoDeEquipamento,
																GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(jLabel34)))
										.addGap(18, 18, 18)
										.addGroup(jPanelAssitenciaTecnicaLayout
												.createParallelGroup(Alignment.BASELINE).addComponent(jLabel32)
												.addComponent(txModelo, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(jLabel31)
												.addComponent(txSenha, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
												.addComponent(jLabel37)
												.addComponent(txImei, GroupLayout.PREFERRED_SIZE,
														GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addContainerGap(45, Short.MAX_VALUE)));

		GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
		jPanel2.setLayout(jPanel2Layout);
		jPanel2Layout.setHorizontalGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel2Layout
				.createSequentialGroup().addContainerGap().addGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING)
						.addGroup(Alignment.TRAILING,
								jPanel2Layout.createSequentialGroup().addComponent(jPanel3, GroupLayout.DEFAULT_SIZE,
										GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addContainerGap())
						.addGroup(Alignment.TRAILING,
								jPanel2Layout.createSequentialGroup().addGroup(jPanel2Layout
										.createParallelGroup(Alignment.TRAILING)
										.addComponent(jPanelMecanica, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)
										.addComponent(jScrollPane1, Alignment.LEADING)
										.addGroup(Alignment.LEADING,
												jPanel2Layout.createSequentialGroup().addComponent(jLabel11)
														.addGap(0, 0, Short.MAX_VALUE)))
										.addGap(32, 32, 32))
						.addGroup(jPanel2Layout.createSequentialGroup().addComponent(jPanelAssitenciaTecnica,
								GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
								.addGap(0, 0, Short.MAX_VALUE)))));
		jPanel2Layout.setVerticalGroup(jPanel2Layout.createParallelGroup(Alignment.LEADING).addGroup(jPanel2Layout
				.createSequentialGroup()
				.addComponent(jPanelMecanica, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
				.addGap(18, 18, 18)
				.addComponent(jPanelAssitenciaTecnica, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
				.addGap(2, 2, 2).addComponent(jLabel11).addPreferredGap(ComponentPlacement.RELATED)
				.addComponent(jScrollPane1, GroupLayout.PREFERRED_SIZE, 77, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18)
				.addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addGap(33, 33, 33)));

		GroupLayout jPanel4Layout = new GroupLayout(jPanel4);
		jPanel4.setLayout(jPanel4Layout);
		jPanel4Layout.setHorizontalGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
				.addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
		jPanel4Layout.setVerticalGroup(jPanel4Layout.createParallelGroup(Alignment.LEADING)
				.addGroup(jPanel4Layout.createSequentialGroup()
						.addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(ComponentPlacement.RELATED)
						.addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap()));

		getContentPane().add(jPanel4);

		// pack sizes the frame from the layouts; the constructor then maximises it.
		pack();
	}

	/**
	 * Disables this frame and opens the client search with callbacks. Choosing a client looks the
	 * id up first in tbl_clientepf and then, if no row matched, in tbl_clientepj with the same
	 * number. The frame is re-enabled even when the lookup fails.
	 */
	private void bClienteActionPerformed(ActionEvent evt) {
		setEnabled(false);
		new InformarCliente(this,InformarCliente.Pesquisa.ClIENTE) {
			@Override
			public void setarCliente(String nome, String obs, int idClientePF, String cpf, String enderecoCliente,
					String email, String tel, boolean atacado) {
				try (ConexaoBD cx = new ConexaoBD()) {

					cx.codSQL("select * from tbl_clientepf where id_clientepf = " + idClientePF);
					if (cx.rs.next()) {
						grid.setarCliente(cx.rs.getString("nome"), cx.rs.getString("cpf"), cx.rs.getString("tel1"),
								cx.rs.getString("logadouro"), cx.rs.getString("numero"), cx.rs.getString("complemento"),
								cx.rs.getString("bairro"), cx.rs.getString("cidade"),
								cx.rs.getString("id_clientepf"), cx.rs.getString("tel2"));
					} else {
						// Reached only when the id is not found in tbl_clientepf; the same number
						// is then tried against tbl_clientepj.
						cx.codSQL("select * from tbl_clientepj where id_clientepj = " + idClientePF);
						if (cx.rs.next()) {
							grid.setarCliente(cx.rs.getString("fantasia"), cx.rs.getString("cnpj"),
									cx.rs.getString("tel1"), cx.rs.getString("logadouro"), cx.rs.getString("numero"),
									cx.rs.getString("complemento"), cx.rs.getString("bairro"),
									cx.rs.getString("cidade"), cx.rs.getString("id_clientepj"),
									cx.rs.getString("tel2"));
						}
					}
				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, e.getMessage());
				}

				// Runs after the try, so the frame is re-enabled even when the lookup throws.
				grid.setEnabled(true);
			}

			@Override
			public void deletarCliente() {
				// Clearing passes null as the id. salvar then finds no client: linked orders are
				// not reassigned, and the order is written with a NULL id_cliente.
				grid.setarCliente("", "", "", "", "", "", "", "", null, "");
				grid.setEnabled(true);
			}
			@Override
			public void aposFechar() {
				
			}
		};
	}

	/**
	 * Runs a query with every ? bound as a string in order, argument i going to placeholder i+1.
	 * It is also used for INSERT ... RETURNING so that the generated id can be read from the
	 * result.
	 */
	private ResultSet consultarBanco(ConexaoBD cx, String sql, String... parametros) throws SQLException {
		PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
		for (int i = 0; i < parametros.length; i++) {
			ps.setString(i + 1, parametros[i]);
		}
		return ps.executeQuery();
	}
	/**
	 * Same binding as consultarBanco, for statements that return no rows; the update count is
	 * discarded.
	 */
	private void atualizarBanco(ConexaoBD cx, String sql, String... parametros) throws SQLException {
		PreparedStatement ps = cx.conexao_2.prepareStatement(sql);
		for (int i = 0; i < parametros.length; i++) {
			ps.setString(i + 1, parametros[i]);
		}
		ps.executeUpdate();
	}
	/**
	 * Doubles single quotes so text can sit inside a quoted SQL literal; for example, d'agua
	 * becomes d''agua. salvarOS uses it because it builds its statement as plain text.
	 */
	private String textoSQL(String texto) {
		return texto.replace("'", "''");
	}
	/**
	 * Runs when the plate field loses focus, but only when the plate is the sole filled identifier
	 * (chassi and frota empty). On a match it fills all vehicle fields from the stored row. It
	 * never changes idVeiculo, which salvarVeiculo settles on save.
	 */
	private void placa() {
		try (ConexaoBD cx = new ConexaoBD()) {
			if (TXChassi.getText().length() == 0 && TXPlaca.getText().length() != 0
					&& TXFROTA.getText().length() == 0) {
				ResultSet rs = consultarBanco(cx,
						"select * from tbl_veiculo where placa  = ?", TXPlaca.getText().trim().toUpperCase());
				if (rs.next()) {
					TXFROTA.setText(rs.getString("frota"));
					TXPlaca.setText(rs.getString("placa"));
					TXChassi.setText(rs.getString("chassi"));
					TXMarca.setText(rs.getString("marca"));
					TXModelo.setText(rs.getString("modelo"));
					TXAno.setText(rs.getString("ano"));
					TXCor.setText(rs.getString("cor"));
				}
			}

		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}
	/**
	 * Resolves idVeiculo before the order is saved. If frota, placa and chassi are all blank, the
	 * order gets no vehicle. Otherwise it searches by frota within this client, then by placa,
	 * then by chassi, and takes the first match. A match is updated with the form values and
	 * reassigned to this client; no match inserts a new row and keeps its RETURNING id. Errors are
	 * shown, and salvar carries on regardless.
	 */
	private void salvarVeiculo(){
		try (ConexaoBD cx = new ConexaoBD()) {
			int id_Veiculo = 0;
			if(TXFROTA.getText().trim().length() == 0 && TXPlaca.getText().trim().length() == 0 && TXChassi.getText().trim().length() == 0){
				idVeiculo = null;
			}else{
				// frota is matched only among the current client's vehicles, while placa and
				// chassi below are matched across all clients.
				ResultSet rs = consultarBanco(cx, "select * from tbl_veiculo where id_cliente = "+idCliente+" and  frota = ?", TXFROTA.getText().trim());
				// The length test follows rs.next(), so a blank frota never counts as a match even
				// when a stored row has an empty frota. The same holds for plate and chassi below.
				if (rs.next() && TXFROTA.getText().trim().length() != 0) {
					id_Veiculo = rs.getInt("id_veiculo");
				} else {
					rs = consultarBanco(cx,
							"select * from tbl_veiculo where placa  = ?", TXPlaca.getText().trim().toUpperCase());
					if (rs.next() && TXPlaca.getText().trim().length() != 0) {
						id_Veiculo = rs.getInt("id_veiculo");
					} else {
						rs = consultarBanco(cx,
								"select * from tbl_veiculo where chassi  = ?", TXChassi.getText().trim().toUpperCase());
						if (rs.next() && TXChassi.getText().trim().length() != 0) {
							id_Veiculo = rs.getInt("id_veiculo");
						}
					}
				}
				// For example, with frota blank and plate ABC1234 stored as vehicle 40, id_Veiculo
				// becomes 40 and that row is updated. If none of the three fields matched, it
				// stays 0 and a new row is inserted.
				if (id_Veiculo == 0) {
					rs = consultarBanco(cx,
							"insert into tbl_veiculo (placa,marca,modelo,ano,cor,id_cliente,frota,chassi) values (?,?,?,?,?,"
									+ idCliente + ",?,?) RETURNING id_veiculo",
									TXPlaca.getText().trim().toUpperCase(),
									TXMarca.getText().trim().toUpperCase(),
									TXModelo.getText().trim().toUpperCase(),
									TXAno.getText().trim().toUpperCase(),
									TXCor.getText().trim().toUpperCase(),
									TXFROTA.getText().trim().toUpperCase(),
									TXChassi.getText().trim().toUpperCase());

					if (rs.next()) {
						idVeiculo = rs.getString("id_veiculo");
					}
				} else {
					idVeiculo = "" + id_Veiculo;
					atualizarBanco(cx, "update tbl_veiculo set placa = ?, marca = ?, modelo = ?, ano = ?, cor = ?, id_cliente = "
							+ idCliente + ", frota = ?, chassi = ? where id_veiculo =" + id_Veiculo,
							TXPlaca.getText().trim().toUpperCase(),
							TXMarca.getText().trim().toUpperCase(),
							TXModelo.getText().trim().toUpperCase(),
							TXAno.getText().trim().toUpperCase(),
							TXCor.getText().trim().toUpperCase(),
							TXFROTA.getText().trim().toUpperCase(),
							TXChassi.getText().trim().toUpperCase());
				}
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}
	/**
	 * Same lookup as placa, keyed on the chassi when it is the only filled identifier.
	 */
	private void chassi() {
		try (ConexaoBD cx = new ConexaoBD()) {

			if (TXChassi.getText().length() != 0 && TXPlaca.getText().length() == 0
					&& TXFROTA.getText().length() == 0) {
				ResultSet rs = consultarBanco(cx,
						"select * from tbl_veiculo where chassi  = ?", TXChassi.getText().trim().toUpperCase());
				if (rs.next()) {
					TXFROTA.setText(rs.getString("frota"));
					TXPlaca.setText(rs.getString("placa"));
					TXChassi.setText(rs.getString("chassi"));
					TXMarca.setText(rs.getString("marca"));
					TXModelo.setText(rs.getString("modelo"));
					TXAno.setText(rs.getString("ano"));
					TXCor.setText(rs.getString("cor"));
				}
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}
	/**
	 * Same as placa, keyed on frota when it is the only filled identifier, and limited to the
	 * current client's vehicles because the query also filters on id_cliente.
	 */
	private void frota() {
		try (ConexaoBD cx = new ConexaoBD()) {
			if (TXChassi.getText().length() == 0 && TXPlaca.getText().length() == 0
					&& TXFROTA.getText().length() != 0) {
				ResultSet rs = consultarBanco(cx, "select * from tbl_veiculo where id_cliente = "+idCliente+" and  frota = ?", TXFROTA.getText().trim());
				if (rs.next()) {
					TXFROTA.setText(rs.getString("frota"));
					TXPlaca.setText(rs.getString("placa"));
					TXChassi.setText(rs.getString("chassi"));
					TXMarca.setText(rs.getString("marca"));
					TXModelo.setText(rs.getString("modelo"));
					TXAno.setText(rs.getString("ano"));
					TXCor.setText(rs.getString("cor"));
				}
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}
	/**
	 * A button click and Enter on the button both end in add, which opens an empty OSDetalhe.
	 */
	private void bADDActionPerformed(ActionEvent evt) {
		add();
	}
	private void bADDKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			add();
		}
	}
	/**
	 * The confirmation appears only when salvar returns true; salvar reports its own errors in
	 * dialogs.
	 */
	private void bSalvarActionPerformed(ActionEvent evt) {		
		if (salvar()) {
			JOptionPane.showMessageDialog(this, "Informações salvas");
		}
	}
	private void bSalvarKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			if (salvar()) {
				JOptionPane.showMessageDialog(this, "Informações salvas");
			}
		}
	}
	/**
	 * A double click opens OSDetalhe on the selected row with its description and value text,
	 * unless the order is billed. The row index is passed along; atualizarModel takes such an
	 * index to write an edit back.
	 */
	private void tabelaMouseClicked(MouseEvent evt) {
		if (evt.getClickCount() > 1) {
			if (!faturado) {
				int linha = tabela.getSelectedRow();
				String descricao = (String) model.getValueAt(linha, 1);
				String valor = (String) model.getValueAt(linha, 2);

				setEnabled(false);
				new OSDetalhe(this).setar(descricao, valor, linha);
			}
		}
	}

	/**
	 * Saves first so that a successful salvar refreshes the xml field through criarXML, then
	 * passes that field, declaration included, to FuncaoOS.imprimirOS.
	 */
	private void bPDFActionPerformed(ActionEvent evt) {
		salvar();	
		new FuncaoOS().imprimirOS(this,xml);
	}
	private void bOSActionPerformed(ActionEvent evt) {
		fazerPagamento();
	}
		
	/**
	 * Billing needs an open cash register and a successful save. The save also makes sure idOS
	 * exists before PagarOS receives it. The frame stays disabled while the payment window works,
	 * and any exception is shown in a dialog.
	 */
	private void fazerPagamento() {
		try {
			if (CadastroContext.caixaAberto()) {
			if (salvar()) {
					setEnabled(false);

					// Both casts rely on the fields holding BigDecimal values, which the
					// constructor, atualizarValorTotalOS, the focus-lost handler and
					// carregandoItemPedido always set.
					BigDecimal valor = (BigDecimal) txValorTotal.getValue();
					BigDecimal valorTotalDosPedidos = (BigDecimal) txValorPedidoVinculado.getValue();
					// The CPF/CNPJ text loses dashes, slashes and dots, so 11.222.333/0001-44
					// becomes 11222333000144. The linked-id label text is passed as shown,
					// trailing comma included.
					new PagarOS(this, valor, idOS, valorTotalDosPedidos, idCliente,
							txCPF.getText().replace("-", "").replace("/", "").replace(".", ""), txCliente.getText().trim(),
							produtoVend, listaPedidos, txIdViculo.getText());

				}
			}else {
				JOptionPane.showMessageDialog(this, "Caixa fechado,faça abertura do caixa na tela principal");
			}		
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
		}
	}

	private void bOSKeyPressed(KeyEvent evt) {
		
	}
	private void txValorTotalActionPerformed(ActionEvent evt) {
		
	}
	/**
	 * Turns the formatted value into editable text with a decimal comma and selects it, so typing
	 * replaces the old value.
	 */
	private void txValorTotalFocusGained(FocusEvent evt) {
		txValorTotal.setText(FabioUtil.tirarCifrao(txValorTotal.getText()).replace(".", ","));
		txValorTotal.selectAll();
	}
	/**
	 * Reads the typed text back. Commas become dots and minus signs are dropped, so -12,50 becomes
	 * 12.50, and text that is not a number leaves zero. setValue then shows the result through the
	 * currency formatter.
	 */
	private void txValorTotalFocusLost(FocusEvent evt) {

		BigDecimal valorTl = BigDecimal.ZERO;
		try {
			valorTl = new BigDecimal(txValorTotal.getText().replace(",", ".").replace("-", ""));

			if (valorTl.compareTo(BigDecimal.ZERO) == -1) {
				valorTl = BigDecimal.ZERO;
			}

		} catch (Exception e) {
		}

		txValorTotal.setValue(valorTl);
	}
	/**
	 * Enter moves focus on, which fires the focus-lost handler and commits the typed value.
	 */
	private void txValorTotalKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			txValorTotal.transferFocus();
		}
	}
	/**
	 * A non-empty quantity marks a row that came from a linked order, or a saved row that carries
	 * a quantity. Deleting such a row drops every order link at once: idPedido, the order ids on
	 * the produtoVend items, listaPedidos, the linked total and its label are all cleared. The
	 * selected row is then removed and the total recalculated.
	 */
	private void jDeletarActionPerformed(ActionEvent evt) {
		if (!faturado) {
			
			if(model.getValueAt(tabela.getSelectedRow(), 0) != null && ((String)model.getValueAt(tabela.getSelectedRow(), 0)).length() > 0){
				idPedido = null;	
				// Blanking idPedido on each collected item detaches the items from their orders
				// while leaving them in produtoVend.
				produtoVend.getLista().forEach(prod ->{prod.setIdPedido("");});
				// Removing a list's own elements from itself empties it, the same as clear().
				listaPedidos.removeAll(listaPedidos);
				totalDosPedidosVinculados = BigDecimal.ZERO;	
				txValorPedidoVinculado.setValue(totalDosPedidosVinculados);
				txIdViculo.setText("");
				JOptionPane.showMessageDialog(this, "Pedido(s) desvinculado(s)");
			}			
			try {
				// Removal runs whether or not links were dropped. With no row selected it fails
				// and the error is only printed to stderr.
				int x = tabela.getSelectedRow();
				model.removeRow(x);
			} catch (Exception e) {
				System.err.println("Erro ao deletar o item: " + e.getMessage());
			}
			atualizarValorTotalOS();
		}
	}
	/**
	 * Opens the same editor as a double click, from the popup menu. With no row selected,
	 * getValueAt throws and the exception is swallowed, so nothing opens and the frame stays
	 * enabled.
	 */
	private void jAlterarActionPerformed(ActionEvent evt) {		
		if (!faturado) {

			try {
				int linha = tabela.getSelectedRow();
				String descricao = (String) model.getValueAt(linha, 1);
				String valor = (String) model.getValueAt(linha, 2);

				setEnabled(false);
				new OSDetalhe(this).setar(descricao, valor, linha);
			} catch (Exception e) {
			}
		}
	}
	private void TXMotoristaFocusGained(FocusEvent evt) {
		TXMotorista.selectAll();
	}
	/**
	 * Enter moves to the next field. The same pattern repeats in the vehicle and date key handlers
	 * below.
	 */
	private void TXMotoristaKeyPressed(KeyEvent evt) {
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			TXMotorista.transferFocus();
		}
	}
	private void TXCPFActionPerformed(ActionEvent evt) {
		
	}
	private void TXCPFKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			TXCPF.transferFocus();
		}
	}
	/**
	 * An untouched mask reads as blanks and punctuation, and clearing it lets typing start at the
	 * first digit slot. The else branch writes the same text back before selectAll.
	 */
	private void TXCPFFocusGained(FocusEvent evt) {

		if (TXCPF.getText().equals("   .   .   -  ")) {
			TXCPF.setText(null);
		} else {
			TXCPF.setText(TXCPF.getText());
		}
		TXCPF.selectAll();
	}
	/**
	 * An untouched mask is committed as null, so no value made only of blanks is kept.
	 */
	private void TXCPFFocusLost(FocusEvent evt) {
		if (TXCPF.getText().equals("   .   .   -  ")) {
			TXCPF.setValue(null);
		}
	}
	private void TXFROTAKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			TXFROTA.transferFocus();
		}
	}
	private void TXFROTAFocusGained(FocusEvent evt) {
		TXFROTA.selectAll();
	}
	private void TXPlacaFocusGained(FocusEvent evt) {
		TXPlaca.selectAll();
	}
	private void TXChassiFocusGained(FocusEvent evt) {
		TXChassi.selectAll();
	}
	private void TXMarcaFocusGained(FocusEvent evt) {
		TXMarca.selectAll();
	}
	private void TXModeloFocusGained(FocusEvent evt) {
		TXModelo.selectAll();
	}
	private void TXAnoFocusGained(FocusEvent evt) {
		TXAno.selectAll();
	}
	private void TXCorKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			TXCor.transferFocus();
		}
	}
	private void TXKMKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			TXKM.transferFocus();
		}
	}
	private void TXCorFocusGained(FocusEvent evt) {
		TXCor.selectAll();
	}
	private void TXKMFocusGained(FocusEvent evt) {
		TXKM.selectAll();
	}
	private void TXPlacaKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			TXPlaca.transferFocus();
		}
	}
	private void TXChassiKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			TXChassi.transferFocus();
		}
	}
	private void TXMarcaKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			TXMarca.transferFocus();
		}
	}
	private void TXModeloKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			TXModelo.transferFocus();
		}
	}
	private void TXAnoKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			TXAno.transferFocus();
		}
	}
	/**
	 * Each identifier field runs its own lookup when focus leaves it; each lookup applies only
	 * when that field is the sole one filled.
	 */
	private void TXFROTAFocusLost(FocusEvent evt) {
		frota();
	}
	private void TXPlacaFocusLost(FocusEvent evt) {
		placa();
	}
	private void TXChassiFocusLost(FocusEvent evt) {
		chassi();
	}
	private void tabelaMouseEntered(MouseEvent evt) {
		
	}
	private void tabelaMousePressed(MouseEvent evt) {
		// right click selects the cell under the pointer before the popup opens
		if((evt.getModifiers()&MouseEvent.BUTTON3_MASK)!=0){
            int col = tabela.columnAtPoint(evt.getPoint());
            int row = tabela.rowAtPoint(evt.getPoint());
            if(col!=-1 && row!=-1){
                tabela.setColumnSelectionInterval(col,col);
                tabela.setRowSelectionInterval(row,row);
            }
        }
	}
	private void txEntradaActionPerformed(ActionEvent evt) {
		
	}
	private void txSaidaActionPerformed(ActionEvent evt) {
	
	}
	/**
	 * Selects the whole date so a new one can be typed over it; the exit date handler below does
	 * the same.
	 */
	private void txEntradaFocusGained(FocusEvent evt) {
		txEntrada.setText(txEntrada.getText());
		txEntrada.selectAll();
	}
	private void txSaidaFocusGained(FocusEvent evt) {
		txSaida.setText(txSaida.getText());
		txSaida.selectAll();
	}
	private void txEntradaKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			txEntrada.transferFocus();
		}
	}
	private void txSaidaKeyPressed(KeyEvent evt) {
		if(evt.getKeyCode() == KeyEvent.VK_ENTER){
			txSaida.transferFocus();
		}
	}
	/**
	 * Fills the entry date with the current time through Datas.dataHoraView. salvar later parses
	 * the field text with Datas.getDataHoraViewV.
	 */
	private void jButton1ActionPerformed(ActionEvent evt) {		
		Date agora = new Date();
    	String datahora = Datas.dataHoraView(agora);
    	txEntrada.setText(datahora);
	}
	/**
	 * Same as the entry button, for the exit date.
	 */
	private void jButton2ActionPerformed(ActionEvent evt) {
		Date agora = new Date();
    	String datahora = Datas.dataHoraView(agora);
    	txSaida.setText(datahora);
	}
	/**
	 * Opens Termo with this frame disabled.
	 */
	private void bSalvar1ActionPerformed(ActionEvent evt) {
		setEnabled(false);
		new Termo(this);
	}
	private void bSalvar1KeyPressed(KeyEvent evt) {

	}
	/**
	 * The vehicle search callback adopts the chosen id and loads every vehicle field, including
	 * km, driver and cpf, which setarVeiculo leaves alone. A null id clears all of them instead.
	 * As with setarVeiculo, salvarVeiculo recomputes the id on the next save.
	 */
	private void jButtonPesquisarVeiculoActionPerformed(ActionEvent evt) {
		setEnabled(false);
		new Veiculos(this) {
			@Override
			public void execultar(String ID, String Placa, String KM) {
				idVeiculo = ID;
				try (ConexaoBD cx = new ConexaoBD()) {
					if (idVeiculo != null) {
						// The database formats the cadastro and atualizar columns with TO_CHAR,
						// but only the vehicle fields are read from the row.
						cx.codSQLExepion(
								"select   placa, chassi, ano, cpf, cor, frota, km, marca, modelo, motorista, id_cliente,id_veiculo, TO_CHAR(cadastro, 'DD/MM/YYYY HH24:MI') as cadastro ,"
								+ "TO_CHAR(atualizar, 'DD/MM/YYYY HH24:MI') as atualizar  from tbl_veiculo where id_veiculo = " + ID);
						if (cx.rs.next()) {
							TXPlaca.setText(cx.rs.getString("placa"));
							TXChassi.setText(cx.rs.getString("chassi"));
							TXAno.setText(cx.rs.getString("ano"));
							TXCPF.setText(cx.rs.getString("cpf"));
							TXCor.setText(cx.rs.getString("cor"));
							TXFROTA.setText(cx.rs.getString("frota"));
							TXKM.setText(cx.rs.getString("km"));
							TXMarca.setText(cx.rs.getString("marca"));
							TXModelo.setText(cx.rs.getString("modelo"));
							TXMotorista.setText(cx.rs.getString("motorista"));
						}
					} else {
						TXPlaca.setText("");
						TXChassi.setText("");
						TXAno.setText("");
						TXCPF.setText("");
						TXCor.setText("");
						TXFROTA.setText("");
						TXKM.setText("");
						TXMarca.setText("");
						TXModelo.setText("");
						TXMotorista.setText("");
					}

				} catch (Exception e) {
					JOptionPane.showMessageDialog(this, e.getMessage());
				}
			}
		};
	}
	/**
	 * Opens PedidoRealizadoOS with this frame disabled. carregandoItemPedido is the public method
	 * that records a link on this form.
	 */
	private void bADD1ActionPerformed(ActionEvent evt) {		
		setEnabled(false);
		new PedidoRealizadoOS(this);
	}
	private void bADD1KeyPressed(KeyEvent evt) {

	}

	private void txValorPedidoVinculadoFocusGained(FocusEvent evt) {
	
	}

	private void txValorPedidoVinculadoFocusLost(FocusEvent evt) {
	

	}
	private void txValorPedidoVinculadoActionPerformed(ActionEvent evt) {
		
	}
	private void txValorPedidoVinculadoKeyPressed(KeyEvent evt) {
		
	}
	private void txImeiKeyPressed(KeyEvent evt) {
		
	}
	private void txImeiFocusLost(FocusEvent evt) {
		
	}
	private void txImeiFocusGained(FocusEvent evt) {
	
	}
	private void txSenhaFocusGained(FocusEvent evt) {
		
	}
	private void txSenhaFocusLost(FocusEvent evt) {
		
	}
	private void txSenhaActionPerformed(ActionEvent evt) {
		
	}
	private void txSenhaKeyPressed(KeyEvent evt) {
		
	}
	private void txModeloFocusGained(FocusEvent evt) {
		
	}
	private void txModeloFocusLost(FocusEvent evt) {
		
	}
	private void txModeloActionPerformed(ActionEvent evt) {
		
	}
	private void txModeloKeyPressed(KeyEvent evt) {
		
	}
	/**
	 * The equipment callback adopts the id and fills the equipment fields from the same join used
	 * in carregarDetalhesOS, or clears them for a null id. The Connection is closed by
	 * try-with-resources once the row has been read.
	 */
	private void jButtonPesquisarEquipamentoActionPerformed(ActionEvent evt) {	
		setEnabled(false);
		new Equipamento(this) {
			@Override
			public void executar(String id) {
				idEquipamento = id;
				if (idEquipamento != null) {
					try (Connection cx = new ConexaoBD().conexao_2) {
						PreparedStatement ps = cx.prepareStatement(
								"SELECT tbl_tipo_equipamento.id_equipamento AS a, * FROM tbl_equipamento INNER JOIN tbl_tipo_equipamento ON tbl_equipamento.id_tipo_equipamento = tbl_tipo_equipamento.id_equipamento"
										+ " INNER JOIN tbl_marca_equipamento ON tbl_equipamento.id_marca_equipamento = tbl_marca_equipamento.id_marca_equipamento WHERE tbl_equipamento.id_equipamento = "
										+ idEquipamento);
						ResultSet rs = ps.executeQuery();
						if (rs.next()) {
							txTipoDeEquipamento.setText(rs.getString("descricao"));
							txMarca.setText(rs.getString("nome"));
							txModelo.setText(rs.getString("modelo"));
							txImei.setText(rs.getString("imei"));
							txSenha.setText(rs.getString("senha"));
						}
					} catch (Exception e) {
						JOptionPane.showMessageDialog(this, e.getMessage());
					}
				}else {
					txTipoDeEquipamento.setText("");
					txMarca.setText("");
					txModelo.setText("");
					txImei.setText("");
					txSenha.setText("");
				}
			}
		};
	}
	private void txTipoDeEquipamentoFocusGained(FocusEvent evt) {
		
	}
	private void txTipoDeEquipamentoFocusLost(FocusEvent evt) {
		
	}
	private void txTipoDeEquipamentoActionPerformed(ActionEvent evt) {
		
	}
	private void txTipoDeEquipamentoKeyPressed(KeyEvent evt) {
		
	}
	private void txMarcaFocusGained(FocusEvent evt) {
		
	}
	private void txMarcaFocusLost(FocusEvent evt) {
		
	}
	private void txMarcaActionPerformed(ActionEvent evt) {
		
	}
	private void txMarcaKeyPressed(KeyEvent evt) {
		
	}	
	private void cbStatusActionPerformed(ActionEvent evt) {

	}
	/**
	 * Fills the identifying vehicle fields without touching idVeiculo. salvarVeiculo works the id
	 * out from frota, placa or chassi when the order is saved.
	 */
	public void setVeiculo(String placa, String marca, String modelo, String ano, String cor, String frota,String chassi) {
		TXPlaca.setText(placa);
		TXMarca.setText(marca);
		TXModelo.setText(modelo);
		TXAno.setText(ano);
		TXCor.setText(cor);
		TXFROTA.setText(frota);
		TXChassi.setText(chassi);
	}	
	/**
	 * Writes the whole form to the database and returns false, after telling the user, if anything
	 * stops it. Steps in order: parse the dates, check the linked total against the OS total, move
	 * the linked orders to this client, resolve the vehicle, then insert or update tbl_os, rewrite
	 * its service rows and store the XML.
	 */
	private boolean salvar() {
		String saida = null, entrada = null;
		// A date becomes a quoted literal only when its text is longer than four characters and
		// parses. Otherwise it stays null, and a null String is concatenated as the word null,
		// which the database reads as NULL.
		if (txSaida.getText().trim().length() > 4) {
			try {
				saida = "'" + Datas.dataBancoHoraMin(Datas.getDataHoraViewV().parse(txSaida.getText())) + "'";
			} catch (Exception e) {
			}
		}
		if (txEntrada.getText().trim().length() > 4) {
			try {
				entrada = "'" + Datas.dataBancoHoraMin(Datas.getDataHoraViewV().parse(txEntrada.getText())) + "'";
			} catch (Exception e) {
			}
		}

		// Both are the fields' last committed numbers, set by atualizarValorTotalOS, the
		// focus-lost handler or carregandoItemPedido.
		BigDecimal valorPedido = (BigDecimal) txValorPedidoVinculado.getValue();
		BigDecimal valorTotalOS = (BigDecimal) txValorTotal.getValue();

		try (ConexaoBD cx = new ConexaoBD()) {
			
			// For example, an OS total of 100.00 with linked orders worth 120.00 gives compareTo
			// -1, so nothing is saved. Equal totals are accepted.
			if(valorTotalOS.compareTo(valorPedido) == -1) {
				JOptionPane.showMessageDialog(this, "Valor do Pedido vinculado maior que o valor da OS");
				return false;
			}
			
			// Stays null when no order is linked, and String.valueOf then yields the text null,
			// which carregarDetalhesOS treats as no list. With orders 12 and 15 it becomes 12,15,
			// with a trailing comma.
			String idPedidos = null;
			if (!listaPedidos.isEmpty()) {
				idPedidos = "";
				// Each linked order is reassigned to this client, in the pf or pj column chosen by
				// the same id ranges as carregarCliente. With no client the number stays 0 and no
				// update runs.
				int intIdCliente = 0;
				if(idCliente != null){
					intIdCliente = Integer.valueOf(idCliente);
				}
				for (PedidoOSObjeto pedido : listaPedidos) {
					
					idPedidos += pedido.getId()+",";					
					if(intIdCliente > 1000000 && intIdCliente < 2000000){
						cx.codSQLExepion("UPDATE tbl_pedido SET id_clientepf = "+idCliente+", idcliente = "+idCliente+" WHERE id_pedido = "+pedido.getId());						
					}else if(intIdCliente > 2000000){
						cx.codSQLExepion("UPDATE tbl_pedido SET id_clientepj = "+idCliente+", idcliente = "+idCliente+" WHERE id_pedido = "+pedido.getId());					
					}
				}
			}
			// Must come before the tbl_os write because it sets idVeiculo, which is spliced into
			// both statements.
			salvarVeiculo();
			// A null idOS means the order has never been saved: insert it, take the new id, add
			// its rows, then write the XML in a separate update. criarXML puts idOS into the
			// document, so the XML can only be built once the new id exists.
			if (idOS == null) {
				// The insert sets datahora with now(), puts the linked-order total in preco and
				// the comma list in idpedidos; RETURNING id_os gives the key read below.
				ResultSet rs = consultarBanco(cx,
						"insert into tbl_os (id_cliente,id_veiculo,obs,valortotal,status,datahora,entrada1,saida1,obsfinal, km,motorista, cpf,idpedidos, preco, id_equipamento) values ("
								+ idCliente + "," + idVeiculo + ",?," + (valorTotalOS) + ","
								+ cbStatus.getSelectedIndex() + ",now()," + entrada + "," + saida + ",?,?,?,?, ?,"
								+valorPedido+","+idEquipamento+")  RETURNING id_os",
								txOcorrencia.getText(), txObsGerais.getText(), TXKM.getText(),
								TXMotorista.getText(),
								TXCPF.getText().replace("-", "").replace(".", "").trim(),
								String.valueOf(idPedidos));

				if (rs.next()) {
					idOS = rs.getString("id_os");
				}
				int row = model.getRowCount();
				for (int i = 0; i < row; i++) {

					// Quantity text such as 1,500 becomes 1.500. Rows without a quantity throw
					// here and keep null, which is stored as NULL.
					String quant = null;
					try {
						quant = "" + new BigDecimal(((String) model.getValueAt(i, 0)).replace(",", "."));
					} catch (Exception e) {
					}
					atualizarBanco(cx, "insert into tbl_os_servico (quantidade,detalhe, valor,id_os) values (" + quant
							+ ",?,"
							+ FabioUtil.tirarCifrao((String) model.getValueAt(i, 2)) + "," + (idOS) + ")",
							String.valueOf(model.getValueAt(i, 1)));
				}
				// The label now shows the new id, and later saves take the update branch because
				// idOS is set.
				lblID.setText(idOS);
				atualizarBanco(cx, "update tbl_os set impressao = ? where id_os ="+idOS, criarXML());	
			} else {
				// Existing orders are updated in one statement that also stores a fresh criarXML
				// result and the current idPedido. The service rows are then deleted and
				// reinserted from the table, so the table is the only source of the saved rows.
				atualizarBanco(cx, "update tbl_os set id_cliente = " + idCliente + ", id_veiculo =  "
						+ idVeiculo + ",obs = ?, valortotal = "
						+ (valorTotalOS) + ",status = '" + cbStatus.getSelectedIndex() + "', datahora = now(), entrada1 = "
						+ entrada + ", saida1 = " + saida + ", obsfinal = ?, km = ?, motorista = ?, cpf = ?, impressao = ?"
										+ ", idpedidos = ?, idpedido = " + idPedido 
										+ ", preco = " + valorPedido+ ", id_equipamento = " + idEquipamento 
										+" where id_os =" + idOS,
										txOcorrencia.getText(), txObsGerais.getText(), TXKM.getText(),
										TXMotorista.getText(),
										TXCPF.getText().replace("-", "").replace(".", "").trim(), criarXML(),
										String.valueOf(idPedidos));

				// Deleting before reinserting keeps the saved rows equal to the table, with no
				// leftovers from rows removed in this session.
				cx.codSQLExepion("delete from tbl_os_servico where id_os = " + idOS);

				int row = model.getRowCount();
				for (int i = 0; i < row; i++) {

					String quant = null;
					try {
						quant = "" + new BigDecimal(((String) model.getValueAt(i, 0)).replace(",", "."));
					} catch (Exception e) {
					}
					atualizarBanco(cx, "insert into tbl_os_servico (quantidade,detalhe, valor,id_os) values (" + quant
							+ ",?,"
							+ FabioUtil.tirarCifrao((String) model.getValueAt(i, 2)) + "," + (idOS) + ")",
							String.valueOf(model.getValueAt(i, 1)));
				}
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage());
			return false;
		}
		return true;
	}	

	/**
	 * Called during payment to append the billing update to the SQL text it receives, and returns
	 * the extended text without running it. The payment amounts are stored and desativarPG runs
	 * before criarXML, so the stored document carries the payments and the OS FATURADO status. The
	 * card amount becomes cartaoDebito; cartaoCredito is not touched here.
	 */
	public String salvarOS(String sql,BigDecimal desconto,BigDecimal ValorPago,BigDecimal dinheiro,BigDecimal cartao,
			BigDecimal cheque,BigDecimal pospago,BigDecimal valorLiquido) {
		this.dinheiro = dinheiro;
		this.cartaoDebito = cartao;
		this.cheque = cheque;
		this.pospago = pospago;
		this.desconto = desconto;
		this.valorLiquido = valorLiquido;
		desativarPG();
		// Free text and the XML go through textoSQL because this statement is built as plain text
		// rather than with placeholders.
		sql += " update tbl_os set id_cliente = " + idCliente + ", id_veiculo =  "
				+ idVeiculo + ",obs = '" + textoSQL(txOcorrencia.getText()) + "', valortotal = "
				+ (txValorTotal.getValue()) + ",status = 3, datahora = now(), pg = "+ValorPago+", desconto = "+desconto+", dinheiro ="
				+dinheiro+" , cartaod ="+cartaoDebito+" , cheque ="+cheque+" , pospago ="+pospago+", valorbruto = "+valorLiquido+
				", impressao = '"+textoSQL(criarXML())+"' where id_os =" + idOS+";";
		PagarOS.controleSQL++;
		return sql;
	}
	/**
	 * Appends the update that sets one linked order to status 3 and stores its xml, and counts it
	 * in PagarOS.controleSQL like salvarOS does.
	 */
	public String salvarPedido(String sql, String xml, String id){
		sql += "update tbl_pedido set status = 3, xml = '"+xml+
				"' where id_pedido = "+id +";";

		PagarOS.controleSQL++;
		return sql;
	}
	/**
	 * Marks the order billed and locks it: faturado stops the table handlers, and the buttons and
	 * fields that could change or bill the order are disabled. OS FATURADO becomes combo index 3,
	 * matching the status number 3 written by salvarOS, so criarXML prints that text.
	 */
	private void desativarPG() {
		faturado = true;
		cbStatus.addItem("OS FATURADO");
		cbStatus.setSelectedItem("OS FATURADO");
		bCliente.setEnabled(false);
		txOcorrencia.setEnabled(false);
		cbStatus.setEnabled(false);
		bADD.setEnabled(false);
		bSalvar.setEnabled(false);
		bOS.setEnabled(false);
		txEntrada.setEnabled(false);
		txSaida.setEnabled(false);
		txObsGerais.setEnabled(false);
		txValorTotal.setEnabled(false);
		jButton1.setEnabled(false);
		jButton2.setEnabled(false);
		jButtonPesquisarEquipamento.setEnabled(false);
		jButtonPesquisarVeiculo.setEnabled(false);
		bADD1.setEnabled(false);
	}	
	/**
	 * Opens an empty OSDetalhe for a new service row; this frame stays disabled until something
	 * re-enables it.
	 */
	private void add(){
		new OSDetalhe(this);
		setEnabled(false);
	}
	/**
	 * Links one order: it rejects an id already in listaPedidos, appends the id to the label and
	 * loads the order's stock rows with product and cost data. Each row becomes a ListProd in
	 * produtoVend, and its net value is added to the per-order and overall totals. With
	 * addNaTabela, each item also becomes a table row, which raises the OS total. Errors only
	 * reach stderr.
	 */
	public void carregandoItemPedido(String idPedido, String cpf, boolean addNaTabela){
		
		for(PedidoOSObjeto pedido: listaPedidos){
			if(pedido.getId().equals(idPedido)){
				JOptionPane.showMessageDialog(this, "Pedido n."+idPedido+" já está vinculado a essa ordem de serviço");
				return;
			}			
		}
		// The label accumulates ids each followed by a comma: 12, after the first link and 12,15,
		// after a second.
		txIdViculo.setText(txIdViculo.getText() + idPedido +",");
		
		BigDecimal totalPorPedido = BigDecimal.ZERO;
		try (ConexaoBD cx = new ConexaoBD()) {
			cx.codSQLExepion(
					"SELECT descontoreal, b.ncm,b.origem, b.cest,b.cfop, b.grupotributario AS grupo, b.codigofabricante AS v9,"
					+ "d.customedio,b.ucom,a.quantidade AS v0, a.precototal AS v1,a.preco AS v2, "
					+ "b.codigobarra AS v3,grupoproduto AS v4 , a.id_produto AS v5, b.cst,b.icmsaliq,b.icmsaliqcred,b.icmsaliqst,b.icmsmvast,b.icmsmodbc,b.icmsmodbcst,b.icmsredbc,b.icmsredbcst,"
					+ "b.icmstaxaredbc,b.grupoipi,b.ipialiq,b.grupopis,b.pisaliq,b.pisaliqreais,b.grupocofins,b.cofinsaliq,b.cofinsaliqreais,b.ipialiqreais FROM tbl_estoque AS a INNER JOIN tbl_produto AS b "
					+ "ON a.id_produto = b.id_produto INNER JOIN tbl_controleestoque AS d ON d.id_produto = a.id_produto WHERE a.id_pedido = " + idPedido);
			// One ListProd per stock row; each is added to produtoVend before its fields are set.
			while(cx.rs.next()){
				ListProd listaProdutoVend = new ListProd();			
				produtoVend.addListaProdutoVend(listaProdutoVend);
				
				listaProdutoVend.setCusto(cx.rs.getBigDecimal("customedio"));
				listaProdutoVend.setNcm(cx.rs.getString("ncm"));
				listaProdutoVend.setCfop(cx.rs.getString("cfop"));
				listaProdutoVend.setCest(cx.rs.getString("cest"));
				listaProdutoVend.setOrigem(cx.rs.getString("origem"));
				listaProdutoVend.setUnComerc(cx.rs.getString("ucom"));

				listaProdutoVend.setQuantidade(cx.rs.getBigDecimal("v0"));
				listaProdutoVend.setDescAcrescReal(cx.rs.getBigDecimal("descontoreal"));
				listaProdutoVend.setPrecoUni(cx.rs.getBigDecimal("v2"));
				listaProdutoVend.setCodBarras(cx.rs.getString("v3"));
				listaProdutoVend.setCodProduto(cx.rs.getString("v9"));
				listaProdutoVend.setProduto(cx.rs.getString("v4"));	
				listaProdutoVend.setIdProduto(cx.rs.getInt("v5"));
				listaProdutoVend.setIdPedido(idPedido);
				String produto = listaProdutoVend.getProduto() + " " + listaProdutoVend.getCodBarras();
				String quantidade = FormatGeral.format3CasasVirgula(listaProdutoVend.getQuantidade());
				if(addNaTabela){
					addModelPedido(quantidade, produto, 
							FormatGeral.formatDinheiro().format(listaProdutoVend.getValorLiquido()));
				}
				// For example, items worth 30.00 and 20.00 give totalPorPedido 50.00 and raise
				// totalDosPedidosVinculados by 50.00 on top of any earlier orders.
				totalDosPedidosVinculados = totalDosPedidosVinculados.add(listaProdutoVend.getValorLiquido());
				totalPorPedido = totalPorPedido.add(listaProdutoVend.getValorLiquido());
			}
			// The link is recorded even when the order has no items, with a value of zero.
			PedidoOSObjeto pedido = new PedidoOSObjeto();
			pedido.setId(idPedido);
			pedido.setValor(totalPorPedido);
			listaPedidos.add(pedido);
			
			// cpf is judged by length alone: 11 characters search tbl_clientepf by cpf, 14 search
			// tbl_clientepj by cnpj, and anything else, null included, leaves the client
			// unchanged.
			if(cpf != null){
				if(cpf.length() == 11){
					ResultSet rs = consultarBanco(cx, "select * from tbl_clientepf where cpf = ?", cpf);
					if(rs.next()){
						setarCliente(rs.getString("nome"), rs.getString("cpf"), rs.getString("tel1"), rs.getString("logadouro"), 
								rs.getString("numero"), rs.getString("complemento"), rs.getString("bairro"), 
								rs.getString("cidade"),rs.getString("id_clientepf"),rs.getString("tel2"));
					}
				}else if(cpf.length() == 14){
					ResultSet rs = consultarBanco(cx, "select * from tbl_clientepj where cnpj = ?", cpf);
					if(rs.next()){
						setarCliente(rs.getString("fantasia"), rs.getString("cnpj"), rs.getString("tel1"), 
								rs.getString("logadouro"), rs.getString("numero"), rs.getString("complemento"), 
								rs.getString("bairro"), rs.getString("cidade"),rs.getString("id_clientepj"),
								rs.getString("tel2"));
					}
				}
			}
		} catch (Exception e) {
			System.err.println(e.getMessage());
		}
		// Runs after the try, so the field shows the running total even when the query failed
		// partway.
		txValorPedidoVinculado.setValue(totalDosPedidosVinculados);		
	}
	/**
	 * Adds an order item row with its quantity text. The non-empty quantity marks the row as
	 * linked for jDeletarActionPerformed and atualizarModel. Afterwards it recalculates the total
	 * and returns focus to the ADD Serviços button.
	 */
	public void addModelPedido(String quantidade, String descricao, String valor) {
		int linha = model.getRowCount();
		Object[] obj = new Object[0];
		model.addRow(obj);
		model.setValueAt(quantidade, linha, 0);
		model.setValueAt(descricao, linha, 1);
		model.setValueAt(valor, linha, 2);
		atualizarValorTotalOS();
		bADD.requestFocus();
	}
	/**
	 * Adds a plain service row with column 0 left null. Such a row is never treated as an order
	 * item and is saved with a NULL quantity.
	 */
	public void addModelServico(String descricao, String valor) {
		int linha = model.getRowCount();
		Object[] obj = new Object[0];
		model.addRow(obj);
		model.setValueAt(descricao, linha, 1);
		model.setValueAt(valor, linha, 2);
		atualizarValorTotalOS();
		bADD.requestFocus();
	}
	/**
	 * Writes an edit back to row. If the selected row's quantity text is longer than three
	 * characters, such as 1,000, the edit also drops every order link as jDeletarActionPerformed
	 * does; a short quantity such as 2 does not. The check reads the selected row, not the row
	 * argument.
	 */
	public void atualizarModel(String descricao, String valor, int row) {
		if(model.getValueAt(tabela.getSelectedRow(), 0) != null && ((String)model.getValueAt(tabela.getSelectedRow(), 0)).length() > 3){
			idPedido = null;
			produtoVend.getLista().forEach(prod ->{prod.setIdPedido("");});
			listaPedidos.removeAll(listaPedidos);
			totalDosPedidosVinculados = BigDecimal.ZERO;	
			txValorPedidoVinculado.setValue(totalDosPedidosVinculados);
			txIdViculo.setText("");
			JOptionPane.showMessageDialog(this, "Pedido(s) desvinculado(s)");
		}
		model.setValueAt(descricao, row, 1);
		model.setValueAt(valor, row, 2);
		atualizarValorTotalOS();
	}
	/**
	 * Rebuilds the total from column 2 of every row. Each value goes through FabioUtil.tirarCifrao
	 * and must then parse as a BigDecimal, so rows reading 50.00 and 25.50 give 75.50. Any manual
	 * edit of txValorTotal is overwritten each time rows change.
	 */
	private void atualizarValorTotalOS() {
		valorTotal = BigDecimal.ZERO;
		int linha = model.getRowCount();
		for (int i = 0; i < linha; i++) {
			valorTotal = valorTotal.add(new BigDecimal(FabioUtil.tirarCifrao((String) model.getValueAt(i, 2))));
		}
		txValorTotal.setValue(valorTotal);
	}
	
}
