/*
 * Keeps a set of target profiles in memory and stores them in the robot's data directory: save
 * writes every profile to one serialized file plus a readable text copy, and load reads the
 * serialized file back into the set. Profiles reach the set through load or updateProfile; only
 * save writes them to disk.
 */
package robot.targeting;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import robocode.AdvancedRobot;
import robocode.RobocodeFileOutputStream;

/**
 * ProfileStore persists targeting profiles for future reference across rounds
 * and battle sessions.
 * 
 *
 */
public final class ProfileStore {

    private static String PROFILES_FILENAME = "targetProfiles";
    private static String PROFILES_TEXT_FILENAME = "targetProfiles.txt";
    private AdvancedRobot robot;
    /**
     * Raw set of TargetProfile objects, where uniqueness follows TargetProfile's equals and
     * hashCode.
     */
    private Set profiles;

    public ProfileStore(final AdvancedRobot robot) {
        this.robot = robot;
        this.profiles = new HashSet();
    }

    public final void save() {
        // Both files are written through the robot's data-file API rather than plain file streams.
        File datafile = this.robot.getDataFile(PROFILES_FILENAME);
        File textFile = this.robot.getDataFile(PROFILES_TEXT_FILENAME);

        RobocodeFileOutputStream output = null;
        RobocodeFileOutputStream outputText = null;
        ObjectOutputStream out = null;
        OutputStreamWriter writer = null;
        try {
            output = new RobocodeFileOutputStream(datafile);
            outputText = new RobocodeFileOutputStream(textFile);
            // A single ObjectOutputStream writes all the profiles, so its stream header appears
            // once and load must read them with a single ObjectInputStream.
            out = new ObjectOutputStream(output);
            writer = new OutputStreamWriter(outputText);

            for (Iterator it = this.profiles.iterator(); it.hasNext();) {

                TargetProfile p = (TargetProfile) it.next();
                out.writeObject(p);
                // The text copy gets one toString line per profile, in the same iteration order as
                // the serialized file.
                writer.write(p.toString() + "\n");
            }
        } catch (IOException e) {
            // Write errors are printed to the robot's output and not rethrown, so callers cannot
            // tell that a save failed.
            this.robot.out.println(e.toString());
        } finally {
            // The streams are closed in the finally block so both are released even after a write
            // fails; a file whose wrapper was never made is closed itself.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    this.robot.out.println(e.toString());
                }
            } else if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    this.robot.out.println(e.toString());
                }
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    this.robot.out.println(e.toString());
                }
            } else if (outputText != null) {
                try {
                    outputText.close();
                } catch (IOException e) {
                    this.robot.out.println(e.toString());
                }
            }
        }
    }
 
    /**
     * Adds the stored profiles to the current set without clearing it; a loaded profile equal to
     * one already held is dropped, and the copy in memory is kept.
     */
    public final void load() {
        boolean eOF = false;
        File datadir = this.robot.getDataDirectory();

        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            File file = new File(datadir, PROFILES_FILENAME);
            fis = new FileInputStream(file);
            in = new ObjectInputStream(fis);
            Object p;
            try {
                // Reads objects until EOFException, which is how the end of the stored records is
                // detected, and is treated as normal.
                while (!eOF) {
                    p = in.readObject();
                    this.profiles.add((TargetProfile) p);
                }
            } catch (EOFException ign) {
                eOF = true;
            }

        } catch (FileNotFoundException e) {
            // A missing file, such as before the first save, leaves the set unchanged.
            this.robot.out.println("No profile data");
        } catch (IOException e) { 
            this.robot.out.println(e.toString());
        } catch (ClassNotFoundException e) { 
            this.robot.out.println("Tried to deserialize an unknown class: " + e.toString());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the live set, so changes made by callers affect what save writes.
     */
    public final Set<TargetProfile> getProfiles() {
        return this.profiles;
    }

    public final void updateProfile(final TargetProfile targProfile) { 

        // Removing first matters: HashSet.add keeps an existing equal element, so without the
        // remove the stale profile would stay and the new data would be lost.
        this.profiles.remove(targProfile);
        this.profiles.add(targProfile);
    }
}
