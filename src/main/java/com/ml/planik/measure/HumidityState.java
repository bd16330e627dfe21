/*
 * Derives a dew point in Celsius and an absolute humidity from a relative humidity in percent and
 * an air temperature in Celsius, at a fixed pressure of 1013.3. The constructor takes the actual
 * vapour pressure as rh percent of the saturation pressure. solveTemperature then inverts
 * saturationVaporPressure numerically to find the temperature at which that vapour would saturate.
 * enhancementFactor corrects each saturation pressure for the surrounding pressure.
 */
package com.ml.planik.measure;

public final class HumidityState {
    public final double dewPoint;
    public final double absoluteHumidity;

    public HumidityState(double rh, double airTemperature) {
        double temp = airTemperature + 273.15;
        double p = 1013.3;
        double vapor = rh * saturationVaporPressure(temp, p) / 100.0;
        dewPoint = solveTemperature(vapor, p) - 273.15; // kelvin to Celsius
        // Ideal-gas conversion of vapour pressure over kelvin temperature to a mass per volume. At
        // 20 °C and 50 % the vapour pressure is about 11.7, which gives roughly 8.7.
        absoluteHumidity = vapor * 216.679 / temp;
    }

    /**
     * Newton iteration for the temperature whose saturation pressure equals the given vapour pressure.
     */
    private double solveTemperature(double vapor, double p) {
        // The starting guess comes from the inverted Magnus approximation in Celsius, shifted to
        // kelvin. A vapour of exactly 6.1078 makes the log zero and the guess 273.15.
        double estimatedTemperature = 237.3
                / (7.5 / (Math.log(vapor / 6.1078) / Math.log(10.0)) - 1.0)
                + 273.15;
        double oldNewTemperature, newNewTemperature;
        do {
            oldNewTemperature = saturationVaporPressure(estimatedTemperature, p);
            newNewTemperature = saturationVaporPressure(estimatedTemperature + 0.01, p);
            // Slope by forward difference over 0.01 K, so each update is a Newton step with a
            // numeric derivative.
            double riseing = (newNewTemperature - oldNewTemperature) / 0.01;
            double delta = vapor - oldNewTemperature;
            estimatedTemperature += delta / riseing;
        } while (Math.abs(vapor - oldNewTemperature) > 0.0000001);
        return estimatedTemperature;
    }

    private double enhancementFactor(double vapor, double pressure, double temperature) {
        // Above 573.15 K no correction is applied.
        if (temperature > 573.15) {
            return 1.0;
        }
        double enhancement = Math.exp((4.186e-05
                        - 2.87e-07 * temperature
                        + 6.91e-10 * temperature * temperature
                        - 5.63e-13 * temperature * temperature * temperature)
                * (pressure - vapor));

        // The factor is kept at 1 or above, so it can only raise the saturation pressure.
        return enhancement < 1.0 ? 1.0 : enhancement;
    }

    private double saturationVaporPressure(double temperature, double pressure) {
        double criticalTemperature = 647.096;
        double criticalPressure = 220640;
        double[] data = {-7.85951783, 1.84408259, -11.7866497, 22.6807411, -15.9618719, 1.80122502};
        // Series in tau = 1 - T/Tc, exponentiated with Tc/T and scaled by the critical pressure.
        // At the critical temperature tau is 0 and the result equals the critical pressure before
        // enhancement.
        double tau = 1 - temperature / criticalTemperature;
        double totalSum = data[0] * tau + data[1] * Math.pow(tau, 1.5) + data[2] * tau * tau * tau
                + data[3] * Math.pow(tau, 3.5) + data[4] * tau * tau * tau * tau + data[5] * Math.pow(tau, 7.5);
        double pressureTemp = criticalTemperature / temperature;

        double pressureSum = Math.exp(pressureTemp * totalSum) * criticalPressure;

        return pressureSum * enhancementFactor(pressureSum, pressure, temperature);
    }
}
