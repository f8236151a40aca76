/*
 * Turns a server refusal body into the text shown to the user. obter reads the textual "mensagem"
 * field. Only when it exactly matches a reason in MOTIVOS is that reason shown, after the
 * confirmation that the charge was not sent. Any other, missing or non-text message gives
 * GENERICA, so text the server sends that is not in the set is never shown.
 */
package financeiro.boleto.api;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Set;

final class MensagemRecusaBoleto {
	/**
	 * The trailing space lets a reason be appended directly after it.
	 */
	private static final String CONFIRMACAO = "O servidor confirmou que a cobranca nao foi enviada. ";
	private static final String GENERICA = CONFIRMACAO + "Confira a configuracao e os dados antes de clicar em Emitir novamente.";
	/**
	 * When this reason is received, WEBHOOK_CONFERIR is shown in its place.
	 */
	private static final String WEBHOOK_OUTRO_DESTINO = "Esta integração já possui outro destino de notificações. Use uma integração exclusiva de boletos do ERP.";
	private static final String WEBHOOK_CONFERIR = "O Inter já possui outro endereço de notificações. Essa configuração precisa ser verificada antes de emitir.";
	/**
	 * Matching is exact. Set.of throws on duplicate elements, so adding a message already in the
	 * list makes class initialization fail.
	 */
	private static final Set<String> MOTIVOS = Set.of(
			WEBHOOK_OUTRO_DESTINO,
			"O endereço seguro das notificações está pendente no servidor.",
			"Não foi possível confirmar as notificações no Inter.",
			"O serviço de boletos está desativado no servidor.",
			"A configuração segura de boletos está pendente.", "A conexão de boletos está inativa.",
			"Atualize o certificado da conexão de boletos.",
			"A conexão foi alterada durante a operação. Consulte a cobrança antes de continuar.",
			"A conexão foi alterada. Atualize a tela antes de continuar.",
			"A instalação não está autorizada para emissão de boletos.",
			"Conexão de boletos indisponível para esta instalação.", "Autentique o sistema para continuar.",
			"Há outras operações de boletos em andamento. Tente novamente em instantes.",
			"Não foi possível preparar a emissão. Confira a configuração antes de tentar novamente.",
			"Selecione Produção ou Sandbox.",
			"Selecione um cliente cadastrado e mantenha o identificador da emissão.",
			"Informe o valor com até duas casas decimais.", "Confira o valor do boleto; o mínimo é R$ 2,50.",
			"Informe o vencimento do boleto.", "O vencimento não pode estar no passado.",
			"Após as 19h59, escolha um vencimento a partir de amanhã.",
			"O prazo após vencimento deve estar entre zero e sessenta dias.",
			"O tipo do pagador não corresponde ao cadastro do cliente.", "Confira o CPF ou CNPJ do cliente.",
			"Confira o CPF ou CNPJ.", "Confira o e-mail do cliente.", "Confira o telefone com DDD do cliente.",
			"Confira o CEP.", "Confira a UF do endereço.", "Confira o campo CPF ou CNPJ.", "Confira o campo nome.",
			"Confira o campo e-mail.", "Confira o campo telefone.", "Confira o campo CEP.",
			"Confira o campo endereço.", "Confira o campo número do endereço.", "Confira o campo complemento.",
			"Confira o campo bairro.", "Confira o campo cidade.", "Confira o campo UF.",
			"Configuracao da integracao de boletos invalida.",
			"Certificado ou chave privada de boletos invalido ou vencido.",
			"Os parametros da operacao de boleto sao invalidos.",
			"O Inter recusou as credenciais da integracao de boletos.",
			"A integracao nao possui as permissoes de cobranca necessarias.",
			"O Inter limitou as requisicoes. Aguarde antes de consultar novamente.",
			"O Inter nao respondeu no tempo previsto.",
			"O servico de boletos do Inter esta indisponivel neste momento.",
			"O Inter retornou dados de boleto em formato inesperado.",
			"A resposta de boletos excedeu o limite permitido.",
			"O recurso de cobranca ainda nao foi encontrado no Inter.",
			"O Inter recusou a operacao de cobranca. Confira os dados informados.");

	private MensagemRecusaBoleto() {
	}

	/**
	 * A null node or a missing "mensagem" ends at GENERICA without an exception, since path
	 * returns a missing node rather than null. Example: {"mensagem":"Confira o CEP."} yields
	 * CONFIRMACAO followed by "Confira o CEP.".
	 */
	static String obter(JsonNode erro) {
		if (erro != null && erro.path("mensagem").isTextual()) {
			String recebida = erro.path("mensagem").textValue();
			// The comparison is case- and accent-sensitive, so "confira o cep." does not match and
			// falls to GENERICA.
			for (String motivo : MOTIVOS) if (motivo.equals(recebida)) {
				return CONFIRMACAO + (WEBHOOK_OUTRO_DESTINO.equals(motivo) ? WEBHOOK_CONFERIR : motivo);
			}
		}
		return GENERICA;
	}
}
