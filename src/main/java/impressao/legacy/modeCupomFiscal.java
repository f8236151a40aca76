/*
 * Builds a receipt or order slip as fixed-width text for a printer, and can also show the same
 * layout as rows of a Swing list model. Callers add the parts in order: header, order or document
 * title, items, totals, payments and footer. Printed lines collect in conteudoImpressao through
 * imprimir, imprimirCentro, imprimirJustificado and imprimirTudo, and comandoImpressao sends them
 * to the printer. The screen variants insert rows into model at index linha, so detalhe must bind
 * and clear the model before any of them runs. Width and margins come once from the printer
 * parameters, and item numbers and tax totals keep growing for the life of the instance.
 */
package impressao.legacy;

import norvotor.ui.impressora.Impressora;
import norvotor.ui.metodos.FormatGeral;

import conexao.ConexaoBD;

import core.permissao.ParametrosImpressora;

import fiscal.nfe.Retorno;

import java.math.BigDecimal;
import java.math.MathContext;
import java.sql.SQLException;
import java.text.DecimalFormat;

import javax.swing.DefaultListModel;
import javax.swing.JOptionPane;

public class modeCupomFiscal {

    /**
     * Appended after every printed line.
     */
    public String quebraLinha = "\r\n";
    /**
     * A run of dashes colunaC long, built in carregando; it is empty only when colunaC is zero or
     * less, which is why callers test it before printing it.
     */
    private String separador = "";
    private String im;
    /**
     * Static, so cabeçalhoTela shows whatever the latest cabeçalho call on any instance stored
     * here.
     */
    private static String telefone;
    /**
     * Counter behind gerarItem; it is never reset, so numbering runs on across every item added to
     * this instance.
     */
    private int codigoItem;
    private String margem = "";
    /**
     * Number of blank lines generico appends after the content before sending it.
     */
    private int margemInf = 0;
    /**
     * Printer text buffer; the shown methods only append to it.
     */
    private String conteudoImpressao = "";
    /**
     * Scratch padding shared by imprimirCentro and imprimirJustificado; it is overwritten on every
     * call.
     */
    private String contImpressaoT = "";
    private final Retorno retorno;
    /**
     * Net printable width after the left margin is subtracted; it stays 40 when the parameters
     * cannot be parsed.
     */
    private int colunaC = 40;
    /**
     * Running sums of approximate item taxes, added by itensFiscal and printed by observacao.
     */
    private BigDecimal cargaFederal = BigDecimal.ZERO;
    private BigDecimal cargaEstadual = BigDecimal.ZERO;
    /**
     * Pattern 0.00 rounds to two decimals, e.g. 3.456 becomes 3.46, with the decimal mark of the
     * default locale.
     */
    private final DecimalFormat formatoDuasCasas;
    /**
     * Index where the next screen row is inserted; detalhe resets it to 0 and every screen method
     * increments it.
     */
    int linha;
    /**
     * Bound by detalhe; screen methods called before that hit a null model and throw
     * NullPointerException.
     */
    DefaultListModel model;

    /**
     * Loads the printer layout first, so margem, colunaC and separador are set before any output
     * method runs.
     */
    public modeCupomFiscal() {
        carregando();
        formatoDuasCasas = new DecimalFormat();
        formatoDuasCasas.applyPattern("0.00");
        retorno = new Retorno();
    }

    /**
     * Reads fixed positions of parameter 1: index 2 is the left margin, index 3 the bottom blank
     * lines, indexes 4 and 5 a two-digit width. For example, digits 2, 1, 4, 8 give two spaces of
     * margin, one bottom line and a net width of 48 - 2 = 46. A short or non-numeric value shows
     * the exception message in a dialog and keeps what was already set, so a failure at the width
     * still leaves the margin applied but colunaC at 40.
     */
    private void carregando() {
        //carregando config impressora
        try {
            int margemEsq = Integer.valueOf(ParametrosImpressora.getParametro1().substring(2, 3));
            for (int i = 0; i < margemEsq; i++) {
                margem += " ";
            }
            margemInf = Integer.valueOf(ParametrosImpressora.getParametro1().substring(3, 4));
            colunaC = Integer.valueOf(ParametrosImpressora.getParametro1().substring(4, 6));
            colunaC -= margemEsq;
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage());
        }

        // Built outside the try so a separator exists even when parsing fails.
        for (int i = 0; i < colunaC; i++) {
            separador += "-";
        }
    }

    /**
     * Appends the bottom blank lines through imprimir, so each one also carries the margin, then
     * echoes the whole buffer to standard output and hands it to the printer object.
     */
    private void generico() {
        Impressora imp = new Impressora();
        imp.detectaImpressoras(ParametrosImpressora.getInf());
        if (margemInf > 0) {
            for (int i = 0; i < margemInf; i++) {
                imprimir(" ");
            }
        }
        System.out.println(conteudoImpressao);
        imp.imprime(conteudoImpressao);
    }

    /**
     * replaceAll takes regular expressions, so each bracket is a character class. Only the listed
     * upper-case accented letters are replaced, and lower-case ones pass through unchanged. This
     * step must run before generico because it rewrites the buffer that gets sent.
     */
    public void comandoImpressao() {
        conteudoImpressao = conteudoImpressao.replaceAll("Ç", "C");
        conteudoImpressao = conteudoImpressao.replaceAll("[ÁÃÂÀ]", "A");
        conteudoImpressao = conteudoImpressao.replaceAll("[ÊÉÈ]", "E");
        conteudoImpressao = conteudoImpressao.replaceAll("[ÍÌ]", "I");
        conteudoImpressao = conteudoImpressao.replaceAll("[ÔÕÓÒ]", "O");
        conteudoImpressao = conteudoImpressao.replaceAll("[ÚÙ]", "U");
        conteudoImpressao = conteudoImpressao.replaceAll("Ç", "C");
        // Removes these symbols everywhere, including '.', '%' and parentheses. This is why
        // amounts are written with ',' before they reach the buffer: a '.' decimal mark would
        // vanish here.
        conteudoImpressao = conteudoImpressao.replaceAll("[!@#$%¨&*().~ªº]", "");
        conteudoImpressao = conteudoImpressao.replaceAll("[´`'\"]", "");
        generico();
    }

    /**
     * Sets telefone and im, then prints the trade name, or the legal name when that is empty, or
     * neither when both are empty. It then prints the address with the district, the city with the
     * phone, the CNPJ and a separator, all centred.
     */
    public void cabeçalho() {
        if ((retorno.getTel1() != null) && !retorno.getTel1().equals("")) {
            telefone = "Tel: " + FormatGeral.mascaraTel(retorno.getTel1());
        } else {
            telefone = "";
        }

        if ((retorno.getIM() != null) && !retorno.getIM().equals("")) {
            im = "IM: " + retorno.getIM();
        } else {
            im = "";
        }
        //imprime estabelecimento
        if (!(retorno.getFantasia().equals(""))) {
            imprimirCentro(retorno.getFantasia(), colunaC);
        } else if (!(retorno.getRazaosocial().equals(""))) {
            imprimirCentro(retorno.getRazaosocial(), colunaC);
        }
        imprimirCentro(retorno.getEndereço() + " " + retorno.getBairro(), colunaC);
        imprimirCentro(retorno.getCidade() + " " + telefone, colunaC);
        if (colunaC > 50) {
            imprimirCentro("CNPJ: " + FormatGeral.mascaraCPFCNPJ(retorno.getCNPJ()), colunaC);
        } else {
            imprimirCentro("CNPJ: " + FormatGeral.mascaraCPFCNPJ(retorno.getCNPJ()), colunaC);
        }

        imprimirCentro(separador, colunaC);

    }

    /**
     * Screen copy of the printed header; it reuses telefone as left by cabeçalho instead of
     * computing it.
     */
    public void cabeçalhoTela() {
        //imprime estabelecimento
        if (!(retorno.getFantasia().equals(""))) {
            imprimirCentroTela(retorno.getFantasia(), colunaC);
        } else if (!(retorno.getRazaosocial().equals(""))) {
            imprimirCentroTela(retorno.getRazaosocial(), colunaC);
        }
        imprimirCentroTela(retorno.getEndereço() + " " + retorno.getBairro(), colunaC);
        imprimirCentroTela(retorno.getCidade() + " " + telefone, colunaC);
        if (colunaC > 50) {
            imprimirCentroTela("CNPJ: " + FormatGeral.mascaraCPFCNPJ(retorno.getCNPJ()), colunaC);
        } else {
            imprimirCentroTela("CNPJ: " + FormatGeral.mascaraCPFCNPJ(retorno.getCNPJ()), colunaC);
        }

        imprimirCentroTela(separador, colunaC);

    }

    /**
     * Binds the list model, then empties it by removing index 0 once per existing row. It resets
     * linha to 0 so later inserts append in call order.
     */
    public void detalhe(DefaultListModel model) {
        this.model = model;
        linha = model.getSize();
        for (int i = 0; i < linha; i++) {
            model.remove(0);
        }
        linha = 0;
    }

    /**
     * Prints the order number centred, followed by a separator.
     */
    public void corpoINFiscal(String pedido) {
        imprimirCentro("PEDIDO: " + pedido, colunaC);
        if (!separador.equals("")) {
            imprimirCentro(separador, colunaC);
        }
    }

    public void corpoINFiscalTela(String pedido) {
        imprimirCentroTela("PEDIDO: " + pedido, colunaC);
        if (!separador.equals("")) {
            imprimirCentroTela(separador, colunaC);
        }
    }

    /**
     * imprimir cuts this line to colunaC - 1 characters when it exceeds colunaC, so a long masked
     * document may lose its end.
     */
    public void corpoII(String cpf) {
        imprimir("CPF/CNPJ do consumidor: " + FormatGeral.mascaraCPFCNPJ(cpf));
        imprimirCentro(" ", colunaC);
    }

    /**
     * Column header for the item lines that follow.
     */
    public void corpoIIINFiscal() {
        imprimirCentro("ID|COD |DESCRICAO |QTD |VL UN |VL TOTAL", colunaC);
        if (!separador.equals("")) {
            imprimirCentro(separador, colunaC);
        }
    }

    public void cabeçalhoOrçamento(String pedido) {
        //impressao pedido
        cabeçalhoDocumento("ORCAMENTO", pedido);
    }

    /**
     * A null or blank title falls back to ORCAMENTO, and other titles are trimmed; for example,
     * titulo "  VENDA " and pedido 12 print "VENDA: 12". The column header follows between
     * separators.
     */
    public void cabeçalhoDocumento(String titulo, String pedido) {
        String tituloDocumento = titulo == null || titulo.trim().isEmpty() ? "ORCAMENTO" : titulo.trim();
        imprimirCentro(tituloDocumento + ": " + pedido, colunaC);
        if (!separador.equals("")) {
            imprimirCentro(separador, colunaC);
        }
        imprimirCentro("ID|CODIGO |DESCRICAO |QTD |VLUN |VLT" , colunaC);
        if (!separador.equals("")) {
            imprimirCentro(separador, colunaC);
        }
    }

    /**
     * Same layout as cabeçalhoDocumento with the fixed title ESTORNO.
     */
    public void cabeçalhoEstorno(String pedido) {
        //impressao estorno
        imprimirCentro("ESTORNO: " + pedido, colunaC);
        if (!separador.equals("")) {
            imprimirCentro(separador, colunaC);
        }
        imprimirCentro("ID|CODIGO |DESCRICAO |QTD |VLUN |VLT" , colunaC);
        if (!separador.equals("")) {
            imprimirCentro(separador, colunaC);
        }
    }

    /**
     * Prints the client document on its own line, the number and installment with the amount
     * right-aligned, and the due date. For example, valor "150.00" is shown as "150,00".
     */
    public void duplicatas(String pedido, String cpf,String parcela, String valor, String vencimento) {
        imprimirCentro("DUPLICATA: " + pedido, colunaC);
        if (!separador.equals("")) {
            imprimirCentro(separador, colunaC);
        }
        imprimirJustificado("CPF/CNPJ CLIENTE: " + cpf, "", colunaC);
        imprimirJustificado("DUPLICATA N:"+pedido+"  "+parcela, valor.replace(".", ","), colunaC);
        imprimirJustificado("VENCIMENTO: "+vencimento, "", colunaC);
    }

    /**
     * Writes one numbered item line with the total right-aligned. A null ST becomes empty, and a
     * non-null aliq gets a '%' suffix. Discount and surcharge lines appear only when they are
     * non-null, and the net value appears when either one is present. The method then looks up the
     * tax row for ncm and adds this item's share to the running totals.
     */
    public void itensFiscal(String codigo, String grupoproduto, String quantidade, String un, String vlUn, String vlTotal, String ST, String aliq, String vDesconto, String vAcres, String vItem, String ncm) {
        if (ST == null) {
            ST = "";
        }
        if (aliq == null) {
            aliq = "";
        } else {
            aliq += "%";
        }
        imprimirJustificado(gerarItem() + " " + codigo + " " + grupoproduto + " " + quantidade.replace(".", ",") + " " + un + " X " + vlUn.replace(".", ",") + " " + ST + " " + aliq, vlTotal.replace(".", ","), colunaC);
        if (vDesconto != null) {
            imprimirJustificado("desconto", " - " + vDesconto.replace(".", ","), colunaC);
        }
        if (vAcres != null) {
            imprimirJustificado("acrescimo", " + " + vAcres.replace(".", ","), colunaC);
        }
        if ((vDesconto != null) || (vAcres != null)) {
            imprimirJustificado("valor liquido", vItem.replace(".", ","), colunaC);
        }
        ConexaoBD conexaoBD = new ConexaoBD();
        try {
            // Single quotes in ncm are doubled before the value is placed inside the quoted
            // literal.
            conexaoBD.codSQL("select * from tbl_deolhoimposto where codigo = '" + String.valueOf(ncm).replace("'", "''") + "'");
            // Only the first matching row is used; with no row, the item adds nothing to the
            // totals.
            if (conexaoBD.rs.next()) {
                // soma o tributo aproximado do item aos totais do cupom
                cargaFederal = cargaFederal.add(new BigDecimal(vItem).multiply(conexaoBD.rs.getBigDecimal("nacionalfederal")).divide(new BigDecimal("100"), MathContext.DECIMAL32));
                // Unlike the federal line, this divides the rate by 100 first and multiplies
                // afterward, so only the rate quotient is rounded; for example, a rate of 18 on
                // 50.00 adds 0.18 × 50.00 = 9.0000.
                cargaEstadual = cargaEstadual.add(new BigDecimal(vItem).multiply(conexaoBD.rs.getBigDecimal("estadual").divide(new BigDecimal("100"), MathContext.DECIMAL32)));
            }
        } catch (SQLException | NumberFormatException e) {
            System.err.println(e);
        }
        // Reached after both the normal path and the caught exceptions, so the connection is
        // released in either case.
        conexaoBD.closeConexao();
    }

    /**
     * Public shortcut that justifies across the full configured width.
     */
    public void imprimirJustificado(String texto1, String texto2) {
        imprimirJustificado(texto1, texto2, colunaC);
    }

    /**
     * For widths over 50, one line holds number, code, group (cut to 20 characters), quantity,
     * unit and unit price, with the total on the right. Narrower widths wrap number, code and
     * group over as many lines as needed, add obs if present, and then print quantity × unit price
     * with the total. Discount, surcharge and net lines follow only when desc or acres is
     * non-empty.
     */
    public void itens(String codigo, String grupoproduto, String quantidade, String un, String vlUn, String vlTotal, String desc, String acres, String vLiquido, String obs) {

        if (colunaC > 50) {
            if (grupoproduto.length() > 20) {
                grupoproduto = grupoproduto.substring(0, 20);
            }
            imprimirJustificado(gerarItem() + " " + codigo + " " + grupoproduto + " " + quantidade + " " + un + " X " + vlUn, vlTotal, colunaC);
            if (!(desc.equals("")) || !(acres.equals(""))) {
                if (!(desc.equals(""))) {
                    imprimirJustificado("DESCONTO", "<-> " + desc, colunaC);
                }
                if (!(acres.equals(""))) {
                    imprimirJustificado("ACRESCIMO", "<+> " + acres, colunaC);
                }
                imprimirJustificado("VALOR LIQUIDO", vLiquido, colunaC);
            }
        } else {
            imprimirTudo(gerarItem() + " " + codigo + " " + grupoproduto);
            if (obs.length() > 0) {
                imprimirTudo(obs);
            }
            imprimirJustificado(quantidade + " " + un + " X " + vlUn, vlTotal, colunaC);
            if (!(desc.equals("")) || !(acres.equals(""))) {
                if (!(desc.equals(""))) {
                    imprimirJustificado("DESCONTO", "<-> " + desc, colunaC);
                }
                if (!(acres.equals(""))) {
                    imprimirJustificado("ACRESCIMO", "<+> " + acres, colunaC);
                }
                imprimirJustificado("VALOR LIQUIDO", vLiquido, colunaC);
            }
        }
    }

    /**
     * Mirrors itens on screen, but in the narrow layout the first row is cut to the width instead
     * of wrapped, and obs is not shown.
     */
    public void itensTela(String codigo, String grupoproduto, String quantidade, String un, String vlUn, String vlTotal, String desc, String acres, String vLiquido, String obs) {
        if (colunaC > 50) {
            if (grupoproduto.length() > 20) {
                grupoproduto = grupoproduto.substring(0, 20);
            }
            imprimirJustificadoTela(gerarItem() + " " + codigo + " " + grupoproduto + " " + quantidade + " " + un + " X " + vlUn, vlTotal, colunaC);
            if (!(desc.equals("")) || !(acres.equals(""))) {
                if (!(desc.equals(""))) {
                    imprimirJustificadoTela("DESCONTO", "<-> " + desc, colunaC);
                }
                if (!(acres.equals(""))) {
                    imprimirJustificadoTela("ACRESCIMO", "<+> " + acres, colunaC);
                }
                imprimirJustificadoTela("VALOR LIQUIDO", vLiquido, colunaC);
            }
        } else {
            imprimirJustificadoTela(gerarItem() + " " + codigo + " " + grupoproduto, "", colunaC);
            imprimirJustificadoTela(quantidade + " " + un + " X " + vlUn, vlTotal, colunaC);
            if (!(desc.equals("")) || !(acres.equals(""))) {
                if (!(desc.equals(""))) {
                    imprimirJustificadoTela("DESCONTO", "<-> " + desc, colunaC);
                }
                if (!(acres.equals(""))) {
                    imprimirJustificadoTela("ACRESCIMO", "<+> " + acres, colunaC);
                }
                imprimirJustificadoTela("VALOR LIQUIDO", vLiquido, colunaC);
            }
        }
    }

    /**
     * Subtotal, surcharge and discount lines appear only when their strings are non-empty, in that
     * order. The total line and a blank line always follow.
     */
    public void totalPedido(String valorTotal, String desc, String acres, String sub) {
        if (!separador.equals("")) {
            imprimirCentro(separador, colunaC);
        }
        if (!sub.equals("")) {
            imprimirJustificado("SUBTOTAL RS", sub.replace(".", ","), colunaC);
        }
        if (!acres.equals("")) {
            imprimirJustificado("ACRESCIMO RS", "<+> " + acres.replace(".", ","), colunaC);
        }
        if (!desc.equals("")) {
            imprimirJustificado("DESCONTO RS", "<-> " + desc.replace(".", ","), colunaC);
        }
        imprimirJustificado("VALOR TOTAL RS", valorTotal.replace(".", ","), colunaC);
        imprimir("  ");
    }

    /**
     * Shows only the separator, the total and a blank row; desc, acres and sub are not displayed.
     */
    public void totalPedidoTela(String valorTotal, String desc, String acres, String sub) {
        if (!separador.equals("")) {
            imprimirCentroTela(separador, colunaC);
        }
        imprimirJustificadoTela("VALOR TOTAL RS", valorTotal.replace(".", ","), colunaC);
        model.add(linha, "  ");
        linha++;
    }

    /**
     * Prints the change line followed by a blank line.
     */
    public void troco(String valorTotal) {
        imprimirJustificado("TROCO RS", valorTotal.replace(".", ","), colunaC);
        imprimir("  ");
    }

    /**
     * Empty values add no rows.
     */
    public void trocoTela(String valorTotal) {
        if (!valorTotal.equals("")) {
            imprimirJustificadoTela("TROCO RS", valorTotal.replace(".", ","), colunaC);
            model.add(linha, "  ");
            linha++;
        }
    }

    /**
     * Maps a payment code to its label with the amount right-aligned. Codes other than 01–05, 10,
     * 11, 17 and 18 print nothing, and a null op throws NullPointerException in the switch.
     */
    public void pagamento(String op, String valor) {
        switch (op) {
            case "01":
                //dinheiro
                imprimirJustificado("DINHEIRO RS", valor.replace(".", ","), colunaC);
                break;
            case "02":
                //cheque
                imprimirJustificado("CHEQUE RS", valor.replace(".", ","), colunaC);
                break;
            case "03":
                //cartao credito   
                imprimirJustificado("CARTAO CREDITO RS", valor.replace(".", ","), colunaC);
                break;
            case "04":
                //cartao debito
                imprimirJustificado("CARTAO DEBITO RS", valor.replace(".", ","), colunaC);
                break;
            case "05":
                //credito loja
                imprimirJustificado("POSPAGO RS", valor.replace(".", ","), colunaC);
                break;
            case "10":
                imprimirJustificado("VALE ALIMENTACAO RS", valor.replace(".", ","), colunaC);
                break;
            case "11":
                imprimirJustificado("VALE REFEICAO RS", valor.replace(".", ","), colunaC);
                break;
            case "17":
                imprimirJustificado("PIX ", valor.replace(".", ","), colunaC);
                break;
            case "18":
                imprimirJustificado("TRANSFERENCIA BANCARIA ", valor.replace(".", ","), colunaC);
                break;
            default:
                break;
        }
    }

    /**
     * Screen mirror of pagamento with the same codes and labels.
     */
    public void pagamentoTela(String op, String valor) {
        switch (op) {
            case "01":
                //dinheiro
                imprimirJustificadoTela("DINHEIRO RS", valor.replace(".", ","), colunaC);
                break;
            case "02":
                //cheque
                imprimirJustificadoTela("CHEQUE RS", valor.replace(".", ","), colunaC);
                break;
            case "03":
                //cartao credito    
                imprimirJustificadoTela("CARTAO CREDITO RS", valor.replace(".", ","), colunaC);
                break;
            case "04":
                //cartao debito
                imprimirJustificadoTela("CARTAO DEBITO RS", valor.replace(".", ","), colunaC);
                break;
            case "05":
                //credito loja
                imprimirJustificadoTela("POSPAGO RS", valor.replace(".", ","), colunaC);
                break;
            case "10":
                imprimirJustificadoTela("VALE ALIMENTACAO RS", valor.replace(".", ","), colunaC);
                break;
            case "11":
                imprimirJustificadoTela("VALE REFEICAO RS", valor.replace(".", ","), colunaC);
                break;
            case "17":
                imprimirJustificadoTela("PIX ", valor.replace(".", ","), colunaC);
                break;
            case "18":
                imprimirJustificadoTela("TRANSFERENCIA BANCARIA ", valor.replace(".", ","), colunaC);
                break;
            default:
                break;
        }
    }

    /**
     * Prints the footer after a separator and a blank centred line. The message, Obs and address
     * wrap over several lines through imprimirTudo. Client, document, operator, date and till are
     * single lines that imprimir truncates. Each part is skipped when its string is empty.
     */
    public void rodaPe(String cpf, String funcionario, String datahora, String caixa, String cliente, String endereço, String mensagem, String Obs) {
        if (!separador.equals("")) {
            imprimirCentro(separador, colunaC);
        }
        imprimirCentro("", colunaC);

        if (mensagem.length() > 0) {
            imprimirTudo(mensagem);
            imprimir("");
        }

        if (Obs.length() > 0) {
            imprimirTudo("Obs: " + Obs);
        }
        if (cliente.length() > 0) {
            imprimir("Cliente: " + cliente);
        }
        if (cpf.length() > 0) {
            imprimir("CPF/CNPJ: " + cpf);
        }
        if (endereço.length() > 0) {
            imprimirTudo("End: " + endereço);
        }
        if (funcionario.length() > 0) {
            imprimir("Op Caixa: " + funcionario);
        }
        if (datahora.length() > 0) {
            imprimir("Data Hora: " + datahora);
        }
        if (caixa.length() > 0) {
            imprimir("Caixa: " + caixa);
        }

        imprimirCentro("", colunaC);

    }

    /**
     * Screen footer; the message and Obs are not shown, and rows are not cut to the width.
     */
    public void rodaPeTela(String cpf, String funcionario, String datahora, String caixa, String cliente, String endereço, String mensagem, String Obs) {
        if (!separador.equals("")) {
            imprimirCentroTela(separador, colunaC);
        }

        imprimirCentroTela("", colunaC);

        if (cliente.length() > 0) {
            model.add(linha, "Cliente: " + cliente);
            linha++;
        }
        if (cpf.length() > 0) {
            model.add(linha, "Cliente CPF/CNPJ: " + cpf);
            linha++;
        }
        if (endereço.length() > 0) {
            model.add(linha, "End: " + endereço);
            linha++;
        }
        if (funcionario.length() > 0) {
            model.add(linha, "Op Caixa: " + funcionario);
            linha++;
        }
        if (datahora.length() > 0) {
            model.add(linha, "Data Hora: " + datahora);
            linha++;
        }
        if (caixa.length() > 0) {
            model.add(linha, "Caixa: " + caixa);
            linha++;
        }
        imprimirCentroTela("", colunaC);
    }

    /**
     * A line longer than colunaC is cut to colunaC - 1 characters, while one of exactly colunaC is
     * kept whole; for example, a 45-character line at width 40 keeps 39 characters.
     */
    public void imprimir(String imprimir) {
        if (imprimir.length() > colunaC) {
            imprimir = imprimir.substring(0, colunaC - 1);
        }
        conteudoImpressao += margem + imprimir + quebraLinha;
    }

    // quebra o texto em varias linhas do tamanho da coluna
    private void imprimirTudo(String imprimir) {
        // Each pass takes up to colunaC - 1 characters as a chunk and prints it with the margin.
        // It removes that chunk from the remaining text with String.replace, which drops every
        // occurrence of the chunk rather than only the leading one. For example, 90 distinct
        // characters at width 40 print as 39, 39 and 12. Empty input prints nothing.
        String mensagem = imprimir;
        while (mensagem.length() > 0) {
            mensagem = imprimir;
            if (imprimir.length() > colunaC) {
                imprimir = imprimir.substring(0, colunaC - 1);
            }
            mensagem = mensagem.replace(imprimir, "");
            conteudoImpressao += margem + imprimir + quebraLinha;
            imprimir = mensagem;
        }
    }

    /**
     * Prints four unaligned lines with the federal and state totals and their sum. Accented
     * letters here are later flattened by comandoImpressao.
     */
    public void observacao() {
        imprimirJustificado("OBSERVAÇÕES DO CONTRIBUINTE", "", colunaC);
        imprimirJustificado("Trib aprox RS " + formatoDuasCasas.format(cargaFederal) + " Federal e RS " + formatoDuasCasas.format(cargaEstadual) + " Estadual", "", colunaC);
        imprimirJustificado("Fonte: IBPT 16,1,A", "", colunaC);
        imprimirJustificado("Valor aproximado dos tributos deste cupom em RS " + formatoDuasCasas.format(cargaFederal.add(cargaEstadual)), "", colunaC);
    }

    /**
     * Pads both sides with (coluna - length) / 2 spaces after the margin. For example, "PEDIDO:
     * 15" (10 chars) at width 40 gets 15 spaces each side. An odd remainder is dropped, so 11
     * characters get 14 each side and the line totals 39. Text longer than coluna is cut to coluna
     * - 1.
     */
    private void imprimirCentro(String imprimir, int coluna) {
        conteudoImpressao += margem;
        contImpressaoT = "";
        if (imprimir.length() > coluna) {
            imprimir = imprimir.substring(0, coluna - 1);
        }
        coluna -= imprimir.length();
        coluna = coluna / 2;
        for (int i = 0; i < coluna; i++) {
            contImpressaoT += " ";
        }
        conteudoImpressao += contImpressaoT + imprimir + contImpressaoT + quebraLinha;
    }

    /**
     * Local variables shadow the fields, so the printer buffer is untouched and no margin is
     * added; the centred row goes into the model at linha.
     */
    private void imprimirCentroTela(String imprimir, int coluna) {
        String conteudoImpressao = "";
        String contImpressaoT = "";
        if (imprimir.length() > coluna) {
            imprimir = imprimir.substring(0, coluna - 1);
        }
        coluna -= imprimir.length();
        coluna = coluna / 2;
        for (int i = 0; i < coluna; i++) {
            contImpressaoT += " ";
        }
        conteudoImpressao += contImpressaoT + imprimir + contImpressaoT;
        model.add(linha, conteudoImpressao);
        linha++;
    }

    /**
     * Places the left text, a gap and the right text so the line fills coluna. With empty right
     * text, the left is cut to coluna, or kept whole when shorter, since the exception path takes
     * the full string. When the gap is zero or negative, the left is cut to its length + gap - 1
     * and joined by one space. For example, 35 + 8 characters at width 40 gives a gap of -3 and a
     * left of 31, so 31 + 1 + 8 = 40. If the right alone is longer than coluna, the cut length is
     * negative, substring throws, and the full left is kept.
     */
    private void imprimirJustificado(String imprimir, String imprimir2, int coluna) {
        conteudoImpressao += margem;
        // Padding is taken as a prefix of this literal, so the gap comes from its leading spaces.
        contImpressaoT = "                                                                                                                                                                                      ";
        int espacamento = coluna - imprimir.length() - imprimir2.length();

        if (imprimir2.equals("")) {
            contImpressaoT = "";
            try {
                imprimir = imprimir.substring(0, coluna);
            } catch (Exception e) {
                imprimir = imprimir.substring(0, imprimir.length());
            }
        } else if (espacamento > 0) {
            contImpressaoT = contImpressaoT.substring(0, espacamento);
        } else {
            try {
                contImpressaoT = " ";
                espacamento = (imprimir.length() + espacamento - 1);
                imprimir = imprimir.substring(0, espacamento);
            } catch (Exception e) {
            }
        }

        conteudoImpressao += imprimir + contImpressaoT + imprimir2 + quebraLinha;
    }

    /**
     * Same layout rules as imprimirJustificado, written as one model row without margin.
     */
    private void imprimirJustificadoTela(String imprimir, String imprimir2, int coluna) {
        String conteudoImpressao = "";
        String contImpressaoT = "                                                                   ";
        // Grows the padding to at least coluna, so substring(0, espacamento) stays in range
        // because espacamento never exceeds coluna.
        while (contImpressaoT.length() < coluna) {
            contImpressaoT += " ";
        }
        int espacamento = coluna - imprimir.length() - imprimir2.length();

        if (imprimir2.equals("")) {
            contImpressaoT = "";
            try {
                imprimir = imprimir.substring(0, coluna);
            } catch (Exception e) {
                imprimir = imprimir.substring(0, imprimir.length());
            }
        } else if (espacamento > 0) {
            contImpressaoT = contImpressaoT.substring(0, espacamento);
        } else {
            try {
                contImpressaoT = " ";
                espacamento = (imprimir.length() + espacamento - 1);
                imprimir = imprimir.substring(0, espacamento);
            } catch (Exception e) {
            }
        }

        conteudoImpressao += imprimir + contImpressaoT + imprimir2;
        model.add(linha, conteudoImpressao);
        linha++;
    }

    /**
     * Increments first, so the first item is 001. Numbers are zero-padded to three digits: 7 gives
     * 007, 42 gives 042, and 123 and above are printed as is. Printer and screen item methods
     * share the counter, so calling both for one item gives it two numbers.
     */
    private String gerarItem() {
        codigoItem++;
        String item;
        if (codigoItem < 10) {
            item = "00" + codigoItem;
        } else if (codigoItem < 100) {
            item = "0" + codigoItem;
        } else {
            item = "" + codigoItem;
        }
        return item;
    }
}
