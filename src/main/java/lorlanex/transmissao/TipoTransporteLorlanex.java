/*
 * Names the two transports for LORLANEX calls: SOAP and REST.
 */
package lorlanex.transmissao;

public enum TipoTransporteLorlanex {
	SOAP,
	REST
}
