/*
 * Turns an EtiquetaLayout into a JasperReports JRXML label template and compiles it either to a
 * file or to bytes in memory. Page sizes come in millimetres and element boxes in pixels, and both
 * are converted to points. jrxml writes the page header and a fixed set of String fields read
 * through an XPath query. It then emits one element per layout field, chosen by that field's type.
 * The generated validade expression calls dataValidade by its fully qualified name, so that static
 * method must keep its name, class and signature.
 */
package operacional.etiqueta.service;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.NumberFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;

import operacional.etiqueta.model.EtiquetaLayout;
import operacional.etiqueta.model.EtiquetaLayoutCampo;

import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;
import org.krysalis.barcode4j.tools.UnitConv;

public class EtiquetaJasperLayoutGenerator {

	/**
	 * Layout element coordinates are taken at 4 pixels per millimetre, so 40 px is 10 mm.
	 */
	private static final double PX_POR_MM = 4.0;
	/**
	 * Points per millimetre (72 / 25.4). For example, 10 mm gives 28.35, which rounds to 28 pt.
	 */
	private static final double PONTOS_POR_MM = 2.834645669291339;
	private static final DateTimeFormatter FORMATO_DATA = DateTimeFormatter.ofPattern("dd/MM/yyyy");

	/**
	 * Creates both parent directories first, then writes the JRXML and compiles from that saved
	 * path, so the .jasper always matches the text on disk.
	 */
	public void gerar(EtiquetaLayout layout, Path arquivoJrxml, Path arquivoJasper)
			throws IOException, JRException {
		Files.createDirectories(arquivoJrxml.getParent());
		Files.createDirectories(arquivoJasper.getParent());
		Files.writeString(arquivoJrxml, gerarJrxml(layout), StandardCharsets.UTF_8);
		JasperCompileManager.compileReportToFile(arquivoJrxml.toString(), arquivoJasper.toString());
	}

	public String gerarJrxml(EtiquetaLayout layout) {
		return jrxml(layout);
	}

	/**
	 * Encodes the text as UTF-8 to match the encoding declared in the generated XML header.
	 */
	public byte[] compilarJasper(String jrxml) throws JRException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		JasperCompileManager.compileReportToStream(
				new ByteArrayInputStream(jrxml.getBytes(StandardCharsets.UTF_8)),
				out);
		return out.toByteArray();
	}

	/**
	 * Accepts either a comma or a dot as the decimal mark: "12,5" becomes 12.5 and is formatted as
	 * Brazilian real currency. Text that does not parse, such as "1.234,56" (which becomes
	 * "1.234.56"), is returned unchanged.
	 */
	public static String formatarValor(Object valor) {
		if (valor == null) {
			return "";
		}
		try {
			BigDecimal decimal = new BigDecimal(valor.toString().trim().replace(",", "."));
			return NumberFormat.getCurrencyInstance(new Locale("pt", "BR")).format(decimal);
		} catch (Exception e) {
			return valor.toString();
		}
	}

	/**
	 * Renders Code128 at 300 dpi with a module one pixel wide (1/300 inch), the digits printed
	 * below and no quiet zone. Returns null for blank input or on any failure.
	 */
	public static BufferedImage codigoBarras(String codigo) {
		if (codigo == null || codigo.isBlank()) {
			return null;
		}
		try {
			Code128Bean bean = new Code128Bean();
			int dpi = 300;
			bean.setModuleWidth(UnitConv.in2mm(1.0f / dpi));
			bean.setMsgPosition(HumanReadablePlacement.HRP_BOTTOM);
			bean.doQuietZone(false);

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BitmapCanvasProvider canvas = new BitmapCanvasProvider(
					out,
					"image/png",
					dpi,
					BufferedImage.TYPE_BYTE_BINARY,
					false,
					0);
			bean.generateBarcode(canvas, codigo);
			// finish flushes the PNG into the buffer; the bytes are incomplete until it has run.
			canvas.finish();
			return ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
		} catch (Exception e) {
			return null;
		}
	}

	private String jrxml(EtiquetaLayout layout) {
		// The page width is at least 1 point and is split evenly across columns: 100 mm gives 283
		// pt, and 3 columns give 94 pt each.
		int largura = Math.max(1, mmParaPontos(layout.getLarguraMm()));
		int larguraColuna = layout.getColunas() > 1
				? Math.max(1, largura / layout.getColunas())
				: largura;
		int altura = Math.max(1, mmParaPontos(layout.getAlturaMm()));
		StringBuilder xml = new StringBuilder();

		xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" ")
				.append("xmlns:c=\"http://jasperreports.sourceforge.net/jasperreports/components\" ")
				.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ")
				.append("xsi:schemaLocation=\"http://jasperreports.sourceforge.net/jasperreports ")
				.append("http://jasperreports.sourceforge.net/xsd/jasperreport.xsd ")
				.append("http://jasperreports.sourceforge.net/jasperreports/components ")
				.append("http://jasperreports.sourceforge.net/xsd/components.xsd\" ")
				.append("name=\"EtiquetaPersonalizada\" pageWidth=\"").append(largura).append("\" ")
				.append("pageHeight=\"").append(altura).append("\" columnWidth=\"").append(larguraColuna)
				.append("\" ");
		// Column attributes are written only for multi-column layouts. Horizontal order fills
		// labels across a row before moving down.
		if (layout.getColunas() > 1) {
			xml.append("columnCount=\"").append(layout.getColunas()).append("\" ")
					.append("printOrder=\"Horizontal\" columnSpacing=\"0\" ");
		}
		xml.append("leftMargin=\"0\" rightMargin=\"0\" topMargin=\"0\" bottomMargin=\"0\" ")
				.append("uuid=\"f9d9c467-3df1-4c8a-9db3-6d0a104cb321\">\n");
		// Each /etiqueta/item node becomes one record, and fields are resolved relative to it by
		// their descriptions.
		xml.append("    <queryString language=\"xPath\"><![CDATA[/etiqueta/item]]></queryString>\n");
		camposXml(xml);
		xml.append("    <detail>\n");
		// The band height equals the page height, so each record fills exactly one label cell.
		xml.append("        <band height=\"").append(altura).append("\" splitType=\"Stretch\">\n");

		for (EtiquetaLayoutCampo campo : layout.getCampos()) {
			elemento(xml, campo);
		}

		xml.append("        </band>\n");
		xml.append("    </detail>\n");
		xml.append("</jasperReport>\n");
		return xml.toString();
	}

	/**
	 * The field list is the same for every layout, whatever fields the layout actually uses.
	 */
	private void camposXml(StringBuilder xml) {
		campoXml(xml, "produto");
		campoXml(xml, "codProduto");
		campoXml(xml, "codBarras");
		campoXml(xml, "caracteristica");
		campoXml(xml, "unidComercial");
		campoXml(xml, "preco");
		campoXml(xml, "precoAp");
		campoXml(xml, "validade");
	}

	private void campoXml(StringBuilder xml, String nome) {
		xml.append("    <field name=\"").append(nome).append("\" class=\"java.lang.String\">\n");
		xml.append("        <fieldDescription><![CDATA[").append(nome).append("]]></fieldDescription>\n");
		xml.append("    </field>\n");
	}

	private void elemento(StringBuilder xml, EtiquetaLayoutCampo campo) {
		switch (campo.getTipo()) {
		case "codBarras":
			codigoBarras(xml, campo);
			break;
		case "logo":
			logo(xml, campo);
			break;
		default:
			texto(xml, campo);
			break;
		}
	}

	/**
	 * When both flags are set, ScaleFont wins and CutText is not written.
	 */
	private void texto(StringBuilder xml, EtiquetaLayoutCampo campo) {
		xml.append("            <textField isBlankWhenNull=\"true\"");
		if (campo.isAjustarFonte()) {
			xml.append(" textAdjust=\"ScaleFont\"");
		} else if (campo.isQuebrarLinha()) {
			xml.append(" textAdjust=\"CutText\"");
		}
		xml.append(">\n");
		reportElement(xml, campo);
		xml.append("                <textElement textAlignment=\"").append(alinhamentoTexto(campo.getTipo())).append("\" ")
				.append("verticalAlignment=\"Middle\">\n");
		xml.append("                    <font fontName=\"").append(escapeAtributo(fonte(campo))).append("\" ")
				.append("size=\"").append(tamanhoFonteJasper(campo)).append("\" ")
				.append("isBold=\"").append(campo.isNegrito()).append("\"/>\n");
		// The fixed spacing is the font size plus the gap in points. For example, a 9 pt font with
		// a 1 mm gap gives 9 + 3 = 12.
		if (campo.isQuebrarLinha() && campo.getEspacoLinha() > 0) {
			xml.append("                    <paragraph lineSpacing=\"Fixed\" lineSpacingSize=\"")
					.append(tamanhoFonteJasper(campo) + pontosEspacoLinha(campo))
					.append("\"/>\n");
		}
		xml.append("                </textElement>\n");
		xml.append("                <textFieldExpression class=\"java.lang.String\"><![CDATA[")
				.append(expressaoCampo(campo.getTipo()))
				.append("]]></textFieldExpression>\n");
		xml.append("            </textField>\n");
	}

	private void codigoBarras(StringBuilder xml, EtiquetaLayoutCampo campo) {
		xml.append("            <componentElement>\n");
		reportElement(xml, campo);
		// The barcode is drawn by the report engine from the codBarras field at fill time; the
		// static codigoBarras image helper is not used here.
		xml.append("                <c:Code128 moduleWidth=\"1.0\" textPosition=\"bottom\" quietZone=\"0.0\" verticalQuietZone=\"0.0\">\n");
		xml.append("                    <c:codeExpression><![CDATA[$F{codBarras}]]></c:codeExpression>\n");
		xml.append("                </c:Code128>\n");
		xml.append("            </componentElement>\n");
	}

	/**
	 * No element is written when the path is blank. With onErrorType Blank, a file that cannot be
	 * loaded prints as empty space.
	 */
	private void logo(StringBuilder xml, EtiquetaLayoutCampo campo) {
		String arquivo = normalizarCaminho(campo.getArquivoLogo());
		if (arquivo.isBlank()) {
			return;
		}
		xml.append("            <image scaleImage=\"RetainShape\" hAlign=\"Center\" vAlign=\"Middle\" onErrorType=\"Blank\">\n");
		reportElement(xml, campo);
		xml.append("                <imageExpression class=\"java.lang.String\"><![CDATA[\"")
				.append(escapeJava(arquivo))
				.append("\"]]></imageExpression>\n");
		xml.append("            </image>\n");
	}

	/**
	 * Width and height are at least 1 point, so boxes sized at zero still produce a valid element.
	 */
	private void reportElement(StringBuilder xml, EtiquetaLayoutCampo campo) {
		xml.append("                <reportElement x=\"").append(pxParaPontos(campo.getX())).append("\" ")
				.append("y=\"").append(pxParaPontos(campo.getY())).append("\" ")
				.append("width=\"").append(Math.max(1, pxParaPontos(campo.getLargura()))).append("\" ")
				.append("height=\"").append(Math.max(1, pxParaPontos(campo.getAltura()))).append("\"/>\n");
	}

	/**
	 * Types without a mapping produce an empty string literal, so the text box prints blank.
	 */
	private String expressaoCampo(String tipo) {
		switch (tipo) {
		case "produto":
			return "$F{produto}";
		case "codProduto":
			return "$F{codProduto}";
		case "caracteristica":
			return "$F{caracteristica}";
		case "unidComercial":
			return "$F{unidComercial}";
		case "preco":
			return formatarValorJrxml("preco");
		case "precoAp":
			return formatarValorJrxml("precoAp");
		case "dataImpressao":
			// Evaluated at fill time, so the label shows the day it is printed.
			return "new java.text.SimpleDateFormat(\"dd/MM/yyyy\").format(new java.util.Date())";
		case "validade":
			return "operacional.etiqueta.service.EtiquetaJasperLayoutGenerator.dataValidade($F{validade})";
		default:
			return "\"\"";
		}
	}

	/**
	 * validade is a number of days added to today, and zero or negative values become 30. For
	 * example, "10" gives the date ten days ahead in dd/MM/yyyy. Blank or non-numeric input makes
	 * parseInt throw, and the method returns "".
	 */
	public static String dataValidade(String validade) {
		try {
			int dias = Integer.parseInt(validade == null ? "" : validade.trim());
			if (dias <= 0) {
				dias = 30;
			}
			return LocalDate.now().plusDays(dias).format(FORMATO_DATA);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The generated expression only replaces text, without parsing or rounding: "12.50" becomes
	 * "R$ 12,50", while null or blank becomes "".
	 */
	private String formatarValorJrxml(String campo) {
		String field = "$F{" + campo + "}";
		return "(" + field + " == null || " + field + ".trim().isEmpty()) ? \"\" : \"R$ \" + "
				+ field + ".replace(\".\", \",\")";
	}

	private String alinhamentoTexto(String tipo) {
		if ("preco".equals(tipo) || "precoAp".equals(tipo)) {
			return "Center";
		}
		return "Left";
	}

	private String fonte(EtiquetaLayoutCampo campo) {
		return campo.getFonteFamilia() == null || campo.getFonteFamilia().isBlank()
				? "Serif"
				: campo.getFonteFamilia();
	}

	/**
	 * Pixels go to millimetres and then to points: 40 px is 10 mm, which is 28 pt.
	 */
	private int pxParaPontos(double px) {
		return mmParaPontos(px / PX_POR_MM);
	}

	private int mmParaPontos(double mm) {
		return Math.max(0, (int) Math.round(mm * PONTOS_POR_MM));
	}

	private int tamanhoFonteJasper(EtiquetaLayoutCampo campo) {
		// The pixel size is multiplied by 0.75 and capped at 75% of the box height. For example,
		// 16 px gives 12 pt, but a 20 px box is 14 pt high, so the cap is floor(10.5) = 10 and the
		// result is 10.
		int fonte = Math.max(1, (int) Math.round(campo.getFonte() * 0.75));
		int altura = Math.max(1, pxParaPontos(campo.getAltura()));
		return Math.max(1, Math.min(fonte, Math.max(1, (int) Math.floor(altura * 0.75))));
	}

	private int pontosEspacoLinha(EtiquetaLayoutCampo campo) {
		// espacoLinha is read in millimetres, not pixels.
		return Math.max(0, mmParaPontos(campo.getEspacoLinha()));
	}

	private String normalizarCaminho(String caminho) {
		return caminho == null || caminho.isBlank() ? "" : caminho.replace('\\', '/');
	}

	/**
	 * The ampersand is replaced first so that the entities added afterwards are not escaped a
	 * second time.
	 */
	private String escapeAtributo(String valor) {
		return valor
				.replace("&", "&amp;")
				.replace("\"", "&quot;")
				.replace("<", "&lt;")
				.replace(">", "&gt;");
	}

	/**
	 * Backslashes are doubled before quotes are escaped, so that each quote's added backslash is
	 * not doubled.
	 */
	private String escapeJava(String valor) {
		return valor.replace("\\", "\\\\").replace("\"", "\\\"");
	}
}
