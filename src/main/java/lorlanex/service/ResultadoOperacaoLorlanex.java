package lorlanex.service;

import lorlanex.transmissao.ResultadoTransmissao;
import lorlanex.transmissao.TipoTransporteLorlanex;

/**
 * Resultado técnico-operacional de envio ou consulta ao LORLANEX.
 */
public record ResultadoOperacaoLorlanex(ResultadoTransmissao resultado, TipoTransporteLorlanex transporte,
        String payloadHash) {
}
