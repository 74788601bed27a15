// Stand-in for the SDK extension point that replaces the liquidity indicator fields (called through PluginProxy).
package kd.sdk.tmc.tda.extpoint.liquidity;

public interface ILiquidityIndicatorDetailInterface {
    String[] resetIndicatorFiles(String[] fields);
}
