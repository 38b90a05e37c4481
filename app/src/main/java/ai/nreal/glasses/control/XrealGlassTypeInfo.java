package ai.nreal.glasses.control;

/**
 * The glasses type that OtaManager reports.
 */
public class XrealGlassTypeInfo {
}
