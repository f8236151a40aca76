/*
 * Chooses the transport implementation from configuracao.transporte(). SOAP always yields
 * TransporteSoapLorlanex. REST is refused with a CONFIGURACAO failure unless restHabilitado() is
 * true, and that failure is marked as not possibly received. When REST is allowed, it gets a newly
 * built HttpClient.
 */
package lorlanex.transmissao;

import java.net.http.HttpClient;
import java.util.Objects;

/** Cria o transporte LORLANEX conforme o protocolo configurado. */
public final class FabricaTransporteLorlanex {

    private FabricaTransporteLorlanex() {
    }

    public static TransporteLorlanex criar(
            ConfiguracaoTransmissaoLorlanex configuracao
    ) throws FalhaTecnicaLorlanex {
        Objects.requireNonNull(configuracao, "configuracao");
        return switch (configuracao.transporte()) {
            case SOAP -> new TransporteSoapLorlanex(configuracao);
            case REST -> {
                if (!configuracao.restHabilitado()) {
                    throw new FalhaTecnicaLorlanex(
                        CategoriaFalhaLorlanex.CONFIGURACAO,
                        "O transporte REST do LORLANEX está desabilitado para este ambiente.",
                        false
                    );
                }
                // The connect timeout comes from the configuration. Because redirects are never
                // followed, a 3xx answer is handed to the REST transport as the response itself.
                HttpClient cliente = HttpClient.newBuilder()
                    .connectTimeout(configuracao.timeoutConexao())
                    .followRedirects(HttpClient.Redirect.NEVER)
                    .build();
                yield new TransporteRestLorlanex(
                    configuracao,
                    cliente
                );
            }
        };
    }
}
