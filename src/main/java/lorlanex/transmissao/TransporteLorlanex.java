package lorlanex.transmissao;

/**
 * Shared contract for the REST and SOAP transports; technical failures surface as
 * FalhaTecnicaLorlanex.
 */
public interface TransporteLorlanex {

    TipoTransporteLorlanex tipo();

    ResultadoTransmissao enviar(
            PacoteLorlanex pacote,
            CredenciaisLorlanex credenciais
    ) throws FalhaTecnicaLorlanex;

    ResultadoTransmissao consultar(
            ConsultaLorlanex consulta,
            CredenciaisLorlanex credenciais
    ) throws FalhaTecnicaLorlanex;
}
