/*
 * Swing window where the cash amount is typed to open the till or, when x is 12, to record a cash
 * top-up. The constructor builds the form, sets the icon, the Escape binding and the theme, shows
 * the window, focuses the value field and opens the cash drawer. informar normalises the field
 * when it loses focus. finalizar inserts the amount into tbl_fluxocx with the session employee and
 * funcao, marks the shared till status ABERTO, disposes the window and then calls the abstract
 * execultarDepois hook. Closing by Escape or the title bar only disposes, with no save and no hook
 * call.
 */
package operacional.caixa;

import norvotor.ui.util.Gaveta;

import conexao.ConexaoBD;

import core.model.SessaoAplicacao;
import core.model.TemaAplicacao;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.math.BigDecimal;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import operacional.OperacionalContext;
import operacional.caixa.model.StatusCaixa;

public abstract class jAberturacx extends javax.swing.JFrame {
	/**
	 * Written as the status column of the inserted row; 12 also switches the title and label to
	 * reforço.
	 */
	private final int funcao;

	public jAberturacx(javax.swing.JFrame grid, int x, boolean pdv) {

		this.funcao = x;
		initComponents();

		if (x == 12) {
			setTitle("Reforço");
			lbl.setText("REFORÇO DE CAIXA");
		}

		URL url = getClass().getResource("/imagens/icone da janela.png");
		Image iconeTitulo = Toolkit.getDefaultToolkit().getImage(url);
		setIconImage(iconeTitulo);
		setLocationRelativeTo(grid);

		// Needed because initComponents sets DO_NOTHING_ON_CLOSE, so a title-bar close only takes
		// effect through fechar.
		addWindowListener(new java.awt.event.WindowAdapter() {
			@Override
			public void windowClosing(java.awt.event.WindowEvent e) {
				fechar();

			}

		});
		atalhos();
		tema(pdv);
		// A JFrame is not modal, so the constructor goes on right after showing; the focus request
		// comes after setVisible so the field can take it.
		setVisible(true);
		txValor.requestFocus();

		// ABRIR GAVETA
		Gaveta.abrirGaveta();
	}


	/**
	 * pdv picks the front-of-store colours for the panel and the title label.
	 */
	private void tema(boolean pdv) {
		if (pdv) {
			jPanel1.setBackground(TemaAplicacao.corInternoFrente);
			lbl.setForeground(TemaAplicacao.corLetra1Frente);

		} else {
			jPanel1.setBackground(TemaAplicacao.corInterno);
			lbl.setForeground(TemaAplicacao.corLetra1);
		}

	}

	private void fechar() {

		dispose();
	}

	/**
	 * Called only after a successful insert, when this window has already been disposed.
	 */
	public abstract void execultarDepois();

	/**
	 * Only Escape is bound here, and it closes without saving.
	 */
	private void atalhos() {
		// fechar=esc
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW)
				.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "1");
		getRootPane().getActionMap().put("1", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {

				fechar();
			}
		});

	}

	private void initComponents() {

		jPanel1 = new javax.swing.JPanel();
		txValor = new JFormattedTextField();
		lbl = new javax.swing.JLabel();
		b = new javax.swing.JButton();

		setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Abertura de caixa");
		setBackground(new java.awt.Color(204, 204, 255));
		setResizable(false);
		getContentPane().setLayout(new javax.swing.OverlayLayout(getContentPane()));

		jPanel1.setBackground(new java.awt.Color(204, 204, 204));

		txValor.setBackground(new java.awt.Color(9, 12, 8));
		txValor.setForeground(new java.awt.Color(240, 240, 240));
		// The #0.00 pattern makes values set through setValue display with two decimals.
		txValor.setFormatterFactory(new javax.swing.text.DefaultFormatterFactory(
				new javax.swing.text.NumberFormatter(new java.text.DecimalFormat("#0.00"))));
		txValor.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		txValor.setText("0,00");
		txValor.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
		txValor.addFocusListener(new java.awt.event.FocusAdapter() {
			@Override
			public void focusGained(java.awt.event.FocusEvent evt) {
				txValorFocusGained(evt);
			}

			@Override
			public void focusLost(java.awt.event.FocusEvent evt) {
				txValorFocusLost(evt);
			}
		});
		txValor.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				txValorActionPerformed(evt);
			}
		});

		lbl.setFont(new java.awt.Font("Tahoma", 1, 18)); // NOI18N
		lbl.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
		lbl.setText("VALOR EM CAIXA");

		b.setFont(new java.awt.Font("Tahoma", 1, 11)); // NOI18N
		b.setText("INFORMAR");
		b.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				bActionPerformed(evt);
			}
		});
		b.addKeyListener(new java.awt.event.KeyAdapter() {
			@Override
			public void keyPressed(java.awt.event.KeyEvent evt) {
				bKeyPressed(evt);
			}
		});

		javax.swing.GroupLayout jPanel1Layout = new javax.swing.GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		// Label, field and button are stacked in one non-resizable column and share its width,
		// with the label preferring 183 pixels, between side gaps of at least 40 and 41 pixels.
		jPanel1Layout
				.setHorizontalGroup(
						jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout
								.createSequentialGroup().addContainerGap(40, Short.MAX_VALUE)
								.addGroup(
										jPanel1Layout
												.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING, false)
												.addComponent(txValor)
												.addComponent(lbl, javax.swing.GroupLayout.DEFAULT_SIZE, 183,
														Short.MAX_VALUE)
												.addComponent(b, javax.swing.GroupLayout.DEFAULT_SIZE,
														javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
								.addContainerGap(41, Short.MAX_VALUE)));
		jPanel1Layout
				.setVerticalGroup(
						jPanel1Layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING).addGroup(jPanel1Layout
								.createSequentialGroup().addGap(22, 22, 22).addComponent(lbl)
								.addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
								.addComponent(txValor, javax.swing.GroupLayout.PREFERRED_SIZE,
										javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
								.addGap(18, 18, 18).addComponent(b)
								.addContainerGap(31, Short.MAX_VALUE)));

		getContentPane().add(jPanel1);

		pack();
	}

	private void bActionPerformed(java.awt.event.ActionEvent evt) {
		finalizar();
	}

	private void finalizar() {
		// Only an empty field is refused here. Other text goes straight to parsing, and a parse or
		// database error is shown through the catch.
		if (txValor.getText().equals("")) {
			JOptionPane.showMessageDialog(this, "Informe o valor em caixa.");
		} else {
			// ConexaoBD is a try-with-resources resource, so it is closed after the insert or on
			// failure.
			try (ConexaoBD cx = new ConexaoBD()) {
				// o valor passa por BigDecimal para que só um número entre no SQL
				String valor = new BigDecimal(txValor.getText().replace(",", ".")).toPlainString();
				cx.codSQLExepion("insert into tbl_fluxocx (id_opcaopg,valor,id_funcionario, status) values (1,"
						+ valor + " ," + SessaoAplicacao.idFuncionario + " ," + funcao + ")");
				// Status is set only after the insert returns. fechar comes before
				// execultarDepois, so the hook runs with this window already disposed.
				OperacionalContext.aberturaDeCaixaStatus.setStatus(StatusCaixa.ABERTO);
				fechar();
				execultarDepois();

			} catch (Exception e) {
				JOptionPane.showMessageDialog(this, e.getMessage());
			}

		}
	}

	private void txValorFocusGained(java.awt.event.FocusEvent evt) {
		// Resetting the text and selecting all of it lets the next keystroke replace the whole
		// value.
		txValor.setText(txValor.getText());
		txValor.selectAll();

	}

	private void txValorActionPerformed(java.awt.event.ActionEvent evt) {

		// Enter moves focus away, which fires focusLost and so normalises the value through
		// informar.
		txValor.transferFocus();

	}

	private void bKeyPressed(java.awt.event.KeyEvent evt) {
		// Enter on the focused button submits, the same as a click.
		if (evt.getKeyCode() == KeyEvent.VK_ENTER) {
			finalizar();
		}
	}

	private void txValorFocusLost(java.awt.event.FocusEvent evt) {
		informar();
	}

	private void informar() {
		try {
			// The comma becomes a dot before parsing. 12,5 becomes 12.5 and is kept, and -5,00 and
			// 150000 both end as zero. 1.234,56 turns into 1.234.56, fails to parse and also
			// becomes zero.
			BigDecimal x = new BigDecimal(txValor.getText().replace(",", "."));
			// The parsed value is set first and replaced by zero when out of range, so only 0 to
			// 100000 inclusive is kept.
			txValor.setValue(x);
			if (x.compareTo(BigDecimal.ZERO) < 0) {
				txValor.setValue(BigDecimal.ZERO);
			}
			if(x.compareTo(new BigDecimal("100000")) > 0) {
				txValor.setValue(BigDecimal.ZERO);
			}
		} catch (Exception e) {
			txValor.setValue(BigDecimal.ZERO);
		}
	}

	private javax.swing.JButton b;
	private javax.swing.JLabel lbl;
	private javax.swing.JPanel jPanel1;
	private javax.swing.JFormattedTextField txValor;

}
