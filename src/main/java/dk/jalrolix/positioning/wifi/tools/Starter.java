/*
 * Reads command-line options and runs one of two tools: the raw sample processor when an input
 * file is given, otherwise the offline fingerprint database builder when a fingerprints directory
 * is given. Options are parsed first and help is printed with exit status 1 on a parse error, an
 * explicit help flag or an empty command line. Logging is configured from a properties file before
 * either tool runs. Option flags are copied onto the chosen tool's fields, then its go method does
 * the work.
 */
package dk.jalrolix.positioning.wifi.tools;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.logging.LogManager;
import java.util.logging.Logger;

import joptsimple.OptionException;
import joptsimple.OptionParser;
import joptsimple.OptionSet;
import joptsimple.OptionSpec;

/**
 * Starter
 */
public class Starter {
    private static final Logger log = Logger.getLogger(Starter.class.getName());

    /**
     * Main entry point.
     *
     * @param args command line arguments.
     */
    public static void main(String[] args) {
        OptionParser parser = new OptionParser();
        OptionSpec<Void> help
                = parser.accepts("help", "Prints short help message.");
        // With the default, a missing logging.properties only produces a warning, and the built-in
        // logging configuration stays in effect.
        OptionSpec<File> logConfig
                = parser.accepts("log", "Logging configuration file.").withRequiredArg().ofType(File.class).defaultsTo(new File("logging.properties"));
        OptionSpec<Void> verbose
                = parser.accepts("verbose", "Print additional information during database generation.");

        OptionSpec<File> fingerprintsDirectory
                = parser.accepts("fingerprints", "Directory containing fingerprints.").withRequiredArg().ofType(File.class);
        OptionSpec<File> fingerprintsOutput
                = parser.accepts("output", "Filename to use for storing fingerprints.").withRequiredArg().ofType(File.class);
        OptionSpec<String> fingerprintsOutputFormat = parser.accepts("format",
                String.format("Output format, valid options are [%s,%s,%s].", "plain", "array", "training")).withRequiredArg().ofType(String.class);
        OptionSpec<String> fingerprintsOutputTrainingFormatString = parser.accepts("trainingformat", "Format string used when generating training data. String must contain three %s entries for fingerprintID, mac, RSSI. No spaces allowed.").withRequiredArg().ofType(String.class);
        OptionSpec<File> inputFile = parser.accepts("input", "File containing samples.").withRequiredArg().ofType(File.class);
        OptionSpec<Void> convertEpoch = parser.accepts("convertepoch", "Convert epoch time stamps to human readable format.");
        OptionSpec<Void> clean = parser.accepts("clean", "Clean ACCEL/MAG/GSM/GSP_SNR/ORIENTATION/NETWORK_LOCATION/GPS_LOCATION from file.");
        OptionSpec<Void> map = parser.accepts("map", "Name zones according to map.");
        OptionSpec<Void> split = parser.accepts("split", "Split each fingerprint into single files. Every file will start with a USER_TIMESTAMP entry and will be named #.fpr with consecutive numbers starting from 0. Each file will contain the timestamp as the first entry.");
        OptionSpec<Void> manualSeparator = parser.accepts("manualseparator", "Split on manually tagged #<number>[name] lines instead of USER_TIMESTAMP entries.");


        // Parsing comes before the logging setup, so option errors are reported before any logging
        // configuration has been read.
        OptionSet options = parseOptions(args, parser, help);

        setupLogging(logConfig.value(options));

        // Input takes precedence: if both input and fingerprints are given, only the raw
        // processing runs.
        if (options.has(inputFile)) {
            RawDataProcessor processor = new RawDataProcessor();
            processor.setFile(inputFile.value(options));
            // These flags must be set before go, because go reads them during its single pass over
            // the file.
            if (options.has(convertEpoch)) {
                processor.convertEpochs = true;
            }

            if (options.has(clean)) {
                processor.clean = true;
            }

            // Without split, processed lines go to standard output, and the map flag has no effect
            // there because mapping only happens inside the split branch.
            if (options.has(split)) {
                processor.split = true;
            }

            if (options.has(map)) {
                processor.map = true;
            }

            // Fingerprint boundaries then become lines starting with "#", and the file name comes
            // from the number and the trailing text. For example, "#3kitchen" gives id 3 and the
            // text "kitchen", so the output file is "03kitchen.fpr".
            if (options.has(manualSeparator)) {
                processor.useManualSeparator = true;
            }

            try {
                processor.go();
            } catch (IOException e) {
                // Only the message of the exception is logged, and main then returns normally
                // instead of rethrowing.
                log.severe("Error detected, terminating");
                log.info(e.getMessage());
            }
        } else if (options.has(fingerprintsDirectory)) {
            OfflineFingerprintDatabaseBuilder databaseBuilder = new OfflineFingerprintDatabaseBuilder();
            if (options.has(verbose)) {
                databaseBuilder.verbose = true;
            }
            // These options have no defaults, so any that are not given are passed to the builder
            // as null.
            databaseBuilder.fingerprintsDirectory = fingerprintsDirectory.value(options);
            databaseBuilder.fingerprintOutputFile = fingerprintsOutput.value(options);
            databaseBuilder.fingerprintFormat = fingerprintsOutputFormat.value(options);
            databaseBuilder.trainingFormat = fingerprintsOutputTrainingFormatString.value(options);

            try {
                databaseBuilder.go();
            } catch (OfflineFingerprintDatabaseBuilder.FingerprintDatabaseBuildError fingerprintDatabaseBuildError) {
                // The detail of the caught build error is not logged.
                log.severe("Unable to build fingerprint database.");
            }
        } else {
            log.info("No input file specified, terminating.");
        }
    }

    /**
     * Setup logging file.
     * <p/>
     * Reads the given properties file into the {@link LogManager}.
     *
     * @param logFile properties file for logging (java.util.logging)
     */
    private static void setupLogging(File logFile) {
        if (logFile != null) {
            // The try-with-resources closes the stream. Any failure, including a missing file, is
            // reduced to a warning.
            try (FileInputStream configuration = new FileInputStream(logFile)) {
                LogManager.getLogManager().readConfiguration(configuration);
            } catch (Exception e) {
                log.warning("Cannot read log configuration, " + e.getMessage());
            }
        }
    }

    /**
     * Parse options from {@link joptsimple.OptionParser} to {@link joptsimple.OptionSpec}, enabling easy access tot he parsed options.
     * Prints help and exits if parsing fails, the help flag is set or no options are given.
     *
     * @param args   command line args to parse
     * @param parser the parser used to parse the command line arguments
     * @param help   the help flag.
     * @return parsed options
     */
    private static OptionSet parseOptions(String[] args, OptionParser parser, OptionSpec<Void> help) {
        OptionSet options = null;
        try {
            options = parser.parse(args);
        } catch (OptionException e) {
            try {
                // When printing the help succeeds, the process exits here, so the check below only
                // runs if printing failed or if parsing succeeded.
                parser.printHelpOn(System.out);
                System.exit(1);
            } catch (IOException e1) {
                e1.printStackTrace();
            }
        }
        // A null value here means parsing failed and printing the help also failed.
        if (options == null || options.has(help) || !options.hasOptions()) {
            try {
                parser.printHelpOn(System.out);
                System.exit(1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return options;
    }
}
