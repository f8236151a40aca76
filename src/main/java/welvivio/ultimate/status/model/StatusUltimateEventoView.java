/*
 * Adapts a MultiEventoHistorico event into display strings. Raw codes for direction, stage, status
 * and operation pass through texto, which trims and upper-cases them; a switch then maps known
 * codes to labels and echoes unknown codes back. Store ids become "name (id)" through a map that
 * setNomesLojas must fill before the getters run; otherwise the raw ids are shown. The
 * pendenciaSuperada flag relabels a PENDENTE event in both getStatus and getStatusCodigo.
 */
package welvivio.ultimate.status.model;

import conexao.welvivio.MultiEventoHistorico;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

public class StatusUltimateEventoView {

	private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss");
	/**
	 * Keys are lower-case table names. nomeEntidade lower-cases its input before the lookup, and
	 * codigoEntidade searches the values in the opposite direction.
	 */
	private static final Map<String, String> ENTIDADES = Map.ofEntries(
			Map.entry("tbl_produto", "Produto"),
			Map.entry("tbl_cliente", "Cliente"),
			Map.entry("tbl_fornecedor", "Fornecedor"),
			Map.entry("tbl_pedido", "Pedido"),
			Map.entry("multi_inventario", "Inventário"),
			Map.entry("multi_transf_pedido", "Transferência de pedido"),
			Map.entry("tbl_fechamentocx", "Fechamento de caixa"),
			Map.entry("multi_entrada_estoque", "Entrada de estoque"));
	private final MultiEventoHistorico evento;
	private final boolean pendenciaSuperada;
	/**
	 * Empty until setNomesLojas runs, in which case identificarLoja falls back to the bare id.
	 */
	private Map<String, String> nomesLojas = Map.of();

	public StatusUltimateEventoView(MultiEventoHistorico evento) {
		this(evento, false);
	}

	public StatusUltimateEventoView(MultiEventoHistorico evento, boolean pendenciaSuperada) {
		this.evento = evento;
		this.pendenciaSuperada = pendenciaSuperada;
	}

	public String getDataHora() {
		return evento.getOcorridoEm() == null ? "" : DATA_HORA.format(evento.getOcorridoEm());
	}

	public String getMovimento() {
		return switch (texto(evento.getDirecao())) {
		case "ENVIO" -> "Enviou";
		case "RECEBIMENTO" -> "Recebeu";
		case "SISTEMA" -> "Sistema";
		default -> texto(evento.getDirecao());
		};
	}

	public String getEtapa() {
		return switch (texto(evento.getEtapa())) {
		case "FILA" -> "Fila";
		case "TRANSMISSAO" -> "Transmissão";
		case "APLICACAO" -> "Aplicação";
		default -> texto(evento.getEtapa());
		};
	}

	/**
	 * The superseded-PENDENTE check runs first, so such an event shows Concluído instead of
	 * Aguardando.
	 */
	public String getStatus() {
		if (pendenciaSuperada && "PENDENTE".equals(texto(evento.getStatus()))) {
			return "Concluído";
		}
		return switch (texto(evento.getStatus())) {
		case "PENDENTE" -> "Aguardando";
		case "SUCESSO" -> "Sucesso";
		case "ERRO" -> "Erro";
		case "IGNORADO" -> "Ignorado";
		default -> texto(evento.getStatus());
		};
	}

	public String getEntidade() {
		return nomeEntidade(evento.getTipoEntidade());
	}

	public static String nomeEntidade(String codigo) {
		String tipo = codigo == null ? "" : codigo.trim();
		// Unknown codes come back trimmed but in their original case: " TBL_Produto " gives
		// "Produto", "abc" gives "abc", and null or blank gives "Rotina geral".
		return ENTIDADES.getOrDefault(tipo.toLowerCase(), tipo.isBlank() ? "Rotina geral" : tipo);
	}

	/**
	 * Matches display names case-insensitively, so "produto" gives "tbl_produto". Unmatched names
	 * come back trimmed, and null or blank input is returned unchanged.
	 */
	public static String codigoEntidade(String nome) {
		if (nome == null || nome.isBlank()) {
			return nome;
		}
		return ENTIDADES.entrySet().stream()
				.filter(entidade -> entidade.getValue().equalsIgnoreCase(nome.trim()))
				.map(Map.Entry::getKey)
				.findFirst()
				.orElse(nome.trim());
	}

	public String getOperacao() {
		return switch (texto(evento.getTipoEvento())) {
		case "NOVO" -> "Novo";
		case "ATUALIZADO" -> "Atualizado";
		case "EXCLUIDO" -> "Excluído";
		case "SINCRONIZACAO" -> "Sincronização";
		default -> texto(evento.getTipoEvento());
		};
	}

	public String getOrigem() {
		return identificarLoja(evento.getIdSistemaOrigem());
	}

	/**
	 * The origin takes priority over the destination. Each is checked for blank, so empty ids fall
	 * through to "-".
	 */
	public String getLoja() {
		if (evento.getIdSistemaOrigem() != null && !evento.getIdSistemaOrigem().isBlank()) {
			return identificarLoja(evento.getIdSistemaOrigem());
		}
		if (evento.getIdSistemaDestino() != null && !evento.getIdSistemaDestino().isBlank()) {
			return identificarLoja(evento.getIdSistemaDestino());
		}
		return "-";
	}

	/**
	 * Falls back from a single destination to the destinos list joined with commas, and finally to
	 * destinoModo as raw text.
	 */
	public String getDestino() {
		if (evento.getIdSistemaDestino() != null && !evento.getIdSistemaDestino().isBlank()) {
			return identificarLoja(evento.getIdSistemaDestino());
		}
		List<String> destinos = evento.getDestinos();
		if (destinos != null && !destinos.isEmpty()) {
			return destinos.stream()
					.map(this::identificarLoja)
					.reduce((primeiro, proximo) -> primeiro + ", " + proximo)
					.orElse("-");
		}
		return valorOuTraco(evento.getDestinoModo());
	}

	public Integer getTentativa() {
		return evento.getTentativa();
	}

	public String getMensagem() {
		String mensagem = primeiraLinha(evento.getMensagem());
		// An error status replaces any message text with a wording chosen by stage and direction.
		if ("ERRO".equals(texto(evento.getStatus()))) {
			return mensagemErroAmigavel();
		}
		if (mensagem.startsWith("Evento aceito pelo servidor")) {
			return "Enviado com sucesso.";
		}
		if (mensagem.startsWith("Evento já estava registrado")) {
			return "Já estava enviado.";
		}
		if (mensagem.startsWith("Enviando evento ao servidor")) {
			return "Enviando...";
		}
		if (mensagem.startsWith("Evento gerado e aguardando envio")) {
			return "Aguardando envio.";
		}
		// This prefix test is case-insensitive, unlike the prefixes above, which must match
		// exactly.
		if (mensagem.toLowerCase().startsWith("inventario sincronizado")) {
			return "Inventário sincronizado.";
		}
		return mensagem.isBlank() ? "-" : mensagem;
	}

	/**
	 * Mirrors getStatus: a superseded PENDENTE becomes PROCESSADO, and any other status is
	 * returned trimmed and upper-cased.
	 */
	public String getStatusCodigo() {
		return pendenciaSuperada && "PENDENTE".equals(texto(evento.getStatus())) ? "PROCESSADO" : texto(evento.getStatus());
	}

	public MultiEventoHistorico getEvento() {
		return evento;
	}

	public void setNomesLojas(Map<String, String> nomesLojas) {
		// Map.copyOf snapshots the names, so later changes to the caller's map are not seen here;
		// it throws on null keys or values.
		this.nomesLojas = nomesLojas == null ? Map.of() : Map.copyOf(nomesLojas);
	}
	
	private String identificarLoja(String idSistema) {
		if (idSistema == null || idSistema.isBlank()) {
			return "-";
		}
		String id = idSistema.trim();
		String nome = nomesLojas.get(id);
		// The id is trimmed before the lookup, so " L1 " finds key "L1". A name "Centro" yields
		// "Centro (L1)", and a blank or missing name yields "L1".
		return nome == null || nome.isBlank() ? id : nome.trim() + " (" + id + ")";
	}
	
	private String mensagemErroAmigavel() {
		// A failure at the APLICACAO stage takes precedence over direction.
		return switch (texto(evento.getEtapa())) {
		case "APLICACAO" -> "Recebido, mas não foi possível aplicar.";
		default -> switch (texto(evento.getDirecao())) {
		case "ENVIO" -> "Não foi possível enviar.";
		case "RECEBIMENTO" -> "Não foi possível receber.";
		default -> "Não foi possível concluir a operação.";
		};
		};
	}
	
	private String primeiraLinha(String valor) {
		if (valor == null || valor.isBlank()) {
			return "";
		}
		int quebra = valor.indexOf('\n');
		String linha = (quebra >= 0 ? valor.substring(0, quebra) : valor).trim();
		// Keeps only the first line, trimmed and capped at 180 characters: a 200-character line
		// becomes its first 177 characters plus "...", exactly 180 in all.
		return linha.length() <= 180 ? linha : linha.substring(0, 177) + "...";
	}

	private String valorOuTraco(String valor) {
		return valor == null || valor.isBlank() ? "-" : valor;
	}

	private String texto(String valor) {
		return valor == null ? "" : valor.trim().toUpperCase();
	}
}
