/*
 * Supplies the value lists for the product registration form as JavaFX ObservableLists, ready to
 * be set as combo box items. Most lists are fixed tables of code and label built in memory on
 * every call. Two of them, categories and suppliers, are read from the database through the one
 * DAO instance this service creates. Every method builds a new list, so a caller that adds to,
 * removes from or sorts its list does not change what later callers get. The code and label pairs
 * are kept in the order they should appear on screen.
 */
package cadastro.cadastroProduto.service;

import cadastro.cadastroProduto.dao.ListaCadastroProdutoDao;
import cadastro.cadastroProduto.model.Categoria;
import cadastro.cadastroProduto.model.ClasseTerap;
import cadastro.cadastroProduto.model.Fornecedor;
import cadastro.cadastroProduto.model.TipoMed;
import cadastro.cadastroProduto.model.tributo.CSTCofins;
import cadastro.cadastroProduto.model.tributo.CSTICMS;
import cadastro.cadastroProduto.model.tributo.CSTIpi;
import cadastro.cadastroProduto.model.tributo.CSTPis;
import cadastro.cadastroProduto.model.tributo.ModIcms;
import cadastro.cadastroProduto.model.tributo.ModIcmsST;
import cadastro.cadastroProduto.model.tributo.Origem;
import cadastro.cadastroProduto.model.tributo.TipoDeCalculo;

import java.sql.SQLException;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

/**
 * Holds no state besides the DAO, so all of the fixed-list methods give the same content no matter
 * how often or in what order they are called.
 */
public class CadastroProdutoListasService {
	/**
	 * Created together with the service and used only by the category and supplier methods. The
	 * static lists never touch it.
	 */
	private ListaCadastroProdutoDao dao = new ListaCadastroProdutoDao();

	/**
	 * Gives the origin codes 0 through 8 in rising order with no gaps, so a list index equals its
	 * code. For example, code 3 sits at index 3.
	 */
	public ObservableList<Origem> getListaOrigem() {

		// Each label starts with its own code, so the text shown already carries the number. If a
		// label's prefix is edited, the Origem code must be kept in step with it.
		return FXCollections.observableArrayList(new Origem(0, "0 - Nacional, exceto as indicadas nos códigos 3 a 5"),
				new Origem(1, "1 - Estrangeira - Importação direta, exceto a indicada no código 6"),
				new Origem(2, "2 - Estrangeira - Adquirida no mercado interno, exceto a indicada no código 7"),
				new Origem(3, "3 - Nacional, mercadoria ou bem com Conteúdo de Importação superior a 40%"),
				new Origem(4, "4 - Nacional, cuja produção tenha sido feita em conformidade com os processos produtivos básicos de que tratam o Decreto-Lei nº 288/1967"),
				new Origem(5, "5 - Nacional, mercadoria ou bem com Conteúdo de Importação inferior ou igual a 40%"),
				new Origem(6, "6 - Estrangeira - Importação direta, sem similar nacional, constante em lista de Resolução Camex e gás natural"),
				new Origem(7, "7 - Estrangeira - Adquirida no mercado interno, sem similar nacional, constante em lista de Resolução Camex e gás natural"),
				new Origem(8, "8 - Nacional, mercadoria ou bem com Conteúdo de Importação superior a 70% (setenta por cento)"));
	}

	/**
	 * LISTA CSTICMS
	 * 
	 * 
	 */

	public ObservableList<CSTICMS> getListaCstIcms() {
		// Codes are two-character strings so leading zeros such as "00" survive. They are not
		// contiguous, so an index does not give the code. For example, "41" sits at index 5 among
		// the 11 entries, and a saved code has to be matched by searching the list.
		return FXCollections.observableArrayList(
				new CSTICMS("00", "00 - Tributada integralmente"),
				new CSTICMS("10", "10 - Tributada com cobrança do ICMS por ST"),
				new CSTICMS("20", "20 - Com redução da base de cálculo"),
				new CSTICMS("30", "30 - Isenta ou nao tributada e com cobrança do ICMS por ST"),
				new CSTICMS("40", "40 - Isenta"), new CSTICMS("41", "41 - Não Tributada"),
				new CSTICMS("50", "50 - Suspensão"), new CSTICMS("51", "51 - Diferimento"),
				new CSTICMS("60", "60 - Cobrado anteriormente por ST"),
				new CSTICMS("70", "70 - Com redução da base de calculo e cobrado do ICMS por ST"),
				new CSTICMS("90", "90 - Outras"));
	}

	/**
	 * LISTA CSTPIS
	 * 
	 * 
	 */

	public ObservableList<CSTPis> getListaCstPis() {
		// Holds 33 entries in rising code order: 01 to 09, 49, 50 to 56, 60 to 67, 70 to 75, 98
		// and 99. Codes stay strings to keep the leading zero, so "01" is not stored as 1.
		return FXCollections.observableArrayList(
				new CSTPis("01", "01 - Operação tributável - Base de cálculo = valor da Operação (Alíquota normal)"),
				new CSTPis("02",
						"02 - Operação tributável - Base de cálculo = valor da Operação (Alíquota diferenciada)"),
				new CSTPis("03", "03 - Operação tributável - BC = quantidade x alíquota por unidade"),
				new CSTPis("04", "04 - Tributação monofásica (Alíquota Zero)"),
				new CSTPis("05", "05 - Operação tributável (ST)"),
				new CSTPis("06", "06 - Operação tributável - Alíquota Zero"), new CSTPis("07", "07 - Operação isenta"),
				new CSTPis("08", "08 - Operação sem incidência"), new CSTPis("09", "09 - Operação com suspensão"),
				new CSTPis("49", "49 - Outras operações de saída"),
				new CSTPis("50", "50 - Aquisição com direito a crédito (rec. tributada no interno)"),
				new CSTPis("51", "51 - Aquisição com direito a crédito (rec. não tributada interno)"),
				new CSTPis("52", "52 - Aquisição com direito a crédito (exportação)"),
				new CSTPis("53", "53 - Aquisição com direito a crédito (rec. trib + não trib interno)"),
				new CSTPis("54", "54 - Aquisição com direito a crédito (interno + exportação)"),
				new CSTPis("55", "55 - Aquisição com direito a crédito (não trib interno + exportação)"),
				new CSTPis("56", "56 - Aquisição com direito a crédito (trib + não trib interno + exportação)"),
				new CSTPis("60", "60 - Crédito presumido - aquisição vinculada à receita tributada interno"),
				new CSTPis("61", "61 - Crédito presumido - aquisição vinculada à receita não tributada interno"),
				new CSTPis("62", "62 - Crédito presumido - aquisição vinculada à exportação"),
				new CSTPis("63", "63 - Crédito presumido - aquisição vinculada à rec. trib + não trib interno"),
				new CSTPis("64",
						"64 - Crédito presumido - aquisição vinculada à rec. trib interno + exportação"),
				new CSTPis("65",
						"65 - Crédito presumido - aquisição vinculada à rec. não trib interno + exportação"),
				new CSTPis("66",
						"66 - Crédito presumido - aquisição vinculada à rec. trib + não trib interno + exportação"),
				new CSTPis("67", "67 - Crédito presumido - outras operações"),
				new CSTPis("70", "70 - Aquisição sem direito a crédito"),
				new CSTPis("71", "71 - Aquisição com isenção"), new CSTPis("72", "72 - Aquisição com suspensão"),
				new CSTPis("73", "73 - Aquisição com alíquota zero"),
				new CSTPis("74", "74 - Aquisição sem incidência"),
				new CSTPis("75", "75 - Aquisição por substituição tributária"),
				new CSTPis("98", "98 - Outras operações de entrada"), new CSTPis("99", "99 - Outras operações"));
	}

	/**
	 * 
	 * LISTA CSTCofins
	 * 
	 * 
	 */
	public ObservableList<CSTCofins> getListaCstCofins() {
		// Uses the same 33 codes in the same order as the PIS list, with shorter labels. If a code
		// is added to one list, the other needs the same change to keep the two forms matched.
		return FXCollections.observableArrayList(
				new CSTCofins("01",
						"01 - Operação tributável - BC = valor da operação (alíquota normal)"),
				new CSTCofins("02",
						"02 - Operação tributável - BC = valor da operação (alíquota diferenciada)"),
				new CSTCofins("03", "03 - BC = quantidade vendida x alíquota por unidade"),
				new CSTCofins("04", "04 - Tributação monofásica (alíquota zero)"),
				new CSTCofins("05", "05 - Operação tributável (ST)"),
				new CSTCofins("06", "06 - Operação tributável - Alíquota Zero"), new CSTCofins("07", "07 - Operação isenta"),
				new CSTCofins("08", "08 - Operação sem incidência"), new CSTCofins("09", "09 - Operação com suspensão"),
				new CSTCofins("49", "49 - Outras operações de saída"),
				new CSTCofins("50", "50 - Aquisição c/ direito a crédito - vinculada a receita tributada interno"),
				new CSTCofins("51", "51 - Aquisição c/ direito a crédito - rec. não tributada interno"),
				new CSTCofins("52", "52 - Aquisição c/ direito a crédito - exportação"),
				new CSTCofins("53", "53 - Aquisição c/ direito a crédito - rec. trib + não trib interno"),
				new CSTCofins("54", "54 - Aquisição c/ direito a crédito - interno + exportação"),
				new CSTCofins("55", "55 - Aquisição c/ direito a crédito - não trib interno + exportação"),
				new CSTCofins("56",
						"56 - Aquisição c/ direito a crédito - trib + não trib interno + exportação"),
				new CSTCofins("60", "60 - Crédito presumido - vinc. a rec. tributada interno"),
				new CSTCofins("61", "61 - Crédito presumido - vinc. a rec. não tributada interno"),
				new CSTCofins("62", "62 - Crédito presumido - vinc. a rec. de exportação"),
				new CSTCofins("63", "63 - Crédito presumido - vinc. a rec. trib + não trib interno"),
				new CSTCofins("64", "64 - Crédito presumido - vinc. a rec. trib interno + exportação"),
				new CSTCofins("65", "65 - Crédito presumido - vinc. a rec. não trib interno + exportação"),
				new CSTCofins("66",
						"66 - Crédito presumido - vinc. a rec. trib + não trib interno + exportação"),
				new CSTCofins("67", "67 - Crédito presumido - outras operações"),
				new CSTCofins("70", "70 - Aquisição sem direito a crédito"),
				new CSTCofins("71", "71 - Aquisição com isenção"), new CSTCofins("72", "72 - Aquisição com suspensão"),
				new CSTCofins("73", "73 - Aquisição com alíquota zero"),
				new CSTCofins("74", "74 - Aquisição sem incidência"),
				new CSTCofins("75", "75 - Aquisição por substituição tributária"),
				new CSTCofins("98", "98 - Outras operações de entrada"), new CSTCofins("99", "99 - Outras operações"));
	}

	/**
	 * 
	 * LISTA ModIcms
	 * 
	 * 
	 */
	public ObservableList<ModIcms> getListaModIcms() {
		// Holds four int codes, 0 to 3, so an index equals its code. Unlike the CST lists, the
		// labels do not repeat the number.
		return FXCollections.observableArrayList(new ModIcms(0, "Margem Valor Agregado"), new ModIcms(1, "Pauta (Valor)"),
				new ModIcms(2, "Preço tabelado Máx. (Valor)"), new ModIcms(3, "Valor da Operação"));
	}

	/**
	 * 
	 * LISTA ModIcmsST
	 * 
	 * 
	 */
	public ObservableList<ModIcmsST> getListaModIcmsST() {
		// Holds six int codes, 0 to 5, in order, so a stored value can be picked by index. For
		// example, 4 selects the percentage margin entry.
		return FXCollections.observableArrayList(new ModIcmsST(0, "Preço tabelado ou máximo sugerido"),
				new ModIcmsST(1, "Lista Negativa (valor)"), new ModIcmsST(2, "Lista Positiva"),
				new ModIcmsST(3, "Lista Neutra"), new ModIcmsST(4, "Margem valor agregado (%)"),
				new ModIcmsST(5, "Pauta"));
	}

	/**
	 * 
	 * LISTA CSTIPI
	 * 
	 * 
	 */

	public ObservableList<CSTIpi> getListaCstIpi() {
		// Holds 12 string codes: entries 01 to 05, exits 50 to 55, and 99. The split leaves gaps,
		// so "99" is at index 11 and the index cannot stand in for the code.
		return FXCollections.observableArrayList(
				new CSTIpi("01", "01 - Entrada tributada com alíquota zero"),
				new CSTIpi("02", "02 - Entrada isenta"), new CSTIpi("03", "03 - Entrada não-tributada"),
				new CSTIpi("04", "04 - Entrada imune"), new CSTIpi("05", "05 - Entrada com suspensão"),
				new CSTIpi("50", "50 - Saída tributada"),
				new CSTIpi("51", "51 - Saída tributada com alíquota zero"),
				new CSTIpi("52", "52 - Saída isenta"), new CSTIpi("53", "53 - Saída não-tributada"),
				new CSTIpi("54", "54 - Saída imune"), new CSTIpi("55", "55 - Saída com suspensão"),
				new CSTIpi("99", "99 - Outra saída"));
	}

	/**
	 * 
	 * LISTA TIPO DE CALCULO
	 * 
	 * 
	 */

	public ObservableList<TipoDeCalculo> getListaTipoDeCalculo() {
		// Offers two choices, 0 for a percentage and 1 for an amount in reais, and the index
		// equals the code.
		return FXCollections.observableArrayList(new TipoDeCalculo(0, "Percentual"),
				new TipoDeCalculo(1, "Em reais"));
	}

	/**
	 * 
	 * LISTA CST IBS/CBS
	 * 
	 * 
	 */

	public ObservableList<String> getListaCstIbsCbs() {
		// Returns plain strings rather than code objects, so the three-digit code exists only as
		// the text before " - ". A caller that needs the code alone must cut it out, for example
		// "510" from "510 - Diferimento". The list has 18 entries.
		return FXCollections.observableArrayList("000 - Tributação integral",
				"010 - Tributação com alíquotas uniformes",
				"011 - Tributação com alíquotas uniformes reduzidas",
				"200 - Alíquota reduzida", "220 - Alíquota fixa",
				"221 - Alíquota fixa proporcional", "222 - Redução de Base de Cálculo",
				"400 - Isenção", "410 - Imunidade e não incidência",
				"510 - Diferimento", "515 - Diferimento com redução de alíquota",
				"550 - Suspensão", "620 - Tributação Monofásica",
				"800 - Transferência de crédito",
				"810 - Ajuste de IBS na ZFM", "811 - Ajustes",
				"820 - Tributação em declaração de regime específico",
				"830 - Exclusão da Base de Cálculo");
	}
	
	
	
	
	/**
	 * Returns two int-coded entries, 0 and 1, each at the index equal to its code.
	 */
	public ObservableList<TipoMed> getListaTipoMed(){
		return FXCollections.observableArrayList(
				new TipoMed(0, "Medicamento"),
				new TipoMed(1, "Insumo")
				);
	}
	
	/**
	 * Returns three entries, codes 0 to 2, in index order. Code 0, "Sem controle", is the first
	 * item.
	 */
	public ObservableList <ClasseTerap> getListaClasseTerap(){
		return FXCollections.observableArrayList(
				new ClasseTerap(0, "Sem controle"),
				new ClasseTerap(1, "Antimicrobiano"),
				new ClasseTerap(2, "Sujeito a controle especial")
				);
				
	}
	
	/**
	 * Returns bare four-digit strings with no label, and not in numeric order: 5405 comes before
	 * 5403, and 5656 before 5655. The combo box shows them in the order written, and the stored
	 * value is the string itself.
	 */
	public ObservableList<String> getListaCFOP(){
		return FXCollections.observableArrayList(
				"5102", 
				"5405",
				"5403",
				"5101",
				"5103",
				"5104",
				"5115",
				"5656",
				"5655",
				"5667",
				"5924"
				);
		
	}
	
	/**
	 * Unlike the fixed lists, this reads live data through the DAO, and it passes on any
	 * SQLException to the caller instead of returning an empty list.
	 */
	public ObservableList<Categoria> getListaCategoria() throws SQLException{
		return dao.getListaCategoria();
	}
	
	/**
	 * Also reads from the database through the shared DAO, so a failed query reaches the caller as
	 * an SQLException. The list content can change between calls as suppliers are saved.
	 */
	public ObservableList<Fornecedor> getListaFornecedor() throws SQLException{
		return dao.getListaFornecedor();
	}
	

}
