/*
 * Sends a zip file and queries its status through a transport that is built fresh for each call
 * from the current JVM system properties. enviar reads the file, wraps it with the CNPJ in a
 * PacoteLorlanex and compares the identifier the service returns with the locally computed hash.
 * consultar forwards the CNPJ and hash unchanged. Both wrap the transport's result with the
 * transport type actually used.
 */
package lorlanex.service;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import lorlanex.transmissao.ConfiguracaoTransmissaoLorlanex;
import lorlanex.transmissao.ConsultaLorlanex;
import lorlanex.transmissao.CredenciaisLorlanex;
import lorlanex.transmissao.EstadoTransmissao;
import lorlanex.transmissao.FabricaTransporteLorlanex;
import lorlanex.transmissao.FalhaTecnicaLorlanex;
import lorlanex.transmissao.PacoteLorlanex;
import lorlanex.transmissao.ResultadoTransmissao;
import lorlanex.transmissao.TransporteLorlanex;

/**
 * Fachada de envio e consulta de arquivos ao LORLANEX.
 */
public class TransmissaoLorlanexFacade {

    /**
     * Reads the whole zip into memory before anything is sent, so an unreadable file fails with
     * IOException and no transmission is attempted.
     */
    public ResultadoOperacaoLorlanex enviar(Path arquivoZip, String cnpj, CredenciaisLorlanex credenciais)
            throws IOException, FalhaTecnicaLorlanex {
        PacoteLorlanex pacote = new PacoteLorlanex(Files.readAllBytes(arquivoZip), cnpj);
        TransporteLorlanex transporte = criarTransporte();
        ResultadoTransmissao resultado = transporte.enviar(pacote, credenciais);
        // A blank hash from the service is accepted as it is. A non-blank hash that differs from
        // the local one, ignoring case, turns the result into INDETERMINADO; the local hash and
        // the raw response are kept so the attempt can be reconciled.
        if (!resultado.hash().isBlank()
                && !resultado.hash().equalsIgnoreCase(pacote.hashIdentificacao())) {
            resultado = new ResultadoTransmissao(
                    EstadoTransmissao.INDETERMINADO,
                    "A Anvisa retornou um identificador diferente do arquivo enviado. Nao reenvie; "
                            + "reconcilie a tentativa pelo historico/portal.",
                    pacote.hashIdentificacao(),
                    resultado.respostaBruta());
        }
        // payloadHash is always the locally computed hash, whatever hash the service returned.
        return new ResultadoOperacaoLorlanex(resultado, transporte.tipo(), pacote.hashIdentificacao());
    }

    public ResultadoOperacaoLorlanex consultar(String cnpj, String hash, CredenciaisLorlanex credenciais)
            throws FalhaTecnicaLorlanex {
        TransporteLorlanex transporte = criarTransporte();
        ResultadoTransmissao resultado = transporte.consultar(new ConsultaLorlanex(cnpj, hash), credenciais);
        // No payload is built for a query, so payloadHash is empty.
        return new ResultadoOperacaoLorlanex(resultado, transporte.tipo(), "");
    }

    /**
     * Copies the system properties into a new Properties snapshot for
     * ConfiguracaoTransmissaoLorlanex.de. Invalid values there surface as unchecked
     * IllegalArgumentException, not FalhaTecnicaLorlanex. The method is protected, so a subclass
     * can return another transport.
     */
    protected TransporteLorlanex criarTransporte() throws FalhaTecnicaLorlanex {
        Properties propriedades = new Properties();
        propriedades.putAll(System.getProperties());
        return FabricaTransporteLorlanex.criar(ConfiguracaoTransmissaoLorlanex.de(propriedades));
    }
}
