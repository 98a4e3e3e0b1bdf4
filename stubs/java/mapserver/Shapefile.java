/*
 * Part of the map-server stand-in (see MapServerStub), serving the platform's
 * RestService/transShape: writes a polygon as an ESRI shapefile (.shp, .shx, .dbf).
 */
package mapserver;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.locationtech.jts.algorithm.Orientation;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.Polygon;

class Shapefile {

    private static final int POLYGON = 5;

    /** writes the polygon into the folder and answers the shapefile's name */
    static synchronized String write(Path dir, Geometry geometry) throws IOException {
        Files.createDirectories(dir);
        String name = "shape_" + System.currentTimeMillis();
        List<Coordinate[]> rings = new ArrayList<Coordinate[]>();
        for (int g = 0; g < geometry.getNumGeometries(); g++) {
            Polygon polygon = (Polygon) geometry.getGeometryN(g);
            rings.add(oriented(polygon.getExteriorRing().getCoordinates(), false));
            for (int h = 0; h < polygon.getNumInteriorRing(); h++) {
                rings.add(oriented(polygon.getInteriorRingN(h).getCoordinates(), true));
            }
        }
        int points = 0;
        for (Coordinate[] ring : rings) {
            points += ring.length;
        }
        int contentBytes = 44 + 4 * rings.size() + 16 * points;
        Envelope box = geometry.getEnvelopeInternal();

        ByteBuffer shp = header(100 + 8 + contentBytes, box);
        shp.order(ByteOrder.BIG_ENDIAN).putInt(1).putInt(contentBytes / 2);
        shp.order(ByteOrder.LITTLE_ENDIAN).putInt(POLYGON);
        putBox(shp, box);
        shp.putInt(rings.size()).putInt(points);
        int start = 0;
        for (Coordinate[] ring : rings) {
            shp.putInt(start);
            start += ring.length;
        }
        for (Coordinate[] ring : rings) {
            for (Coordinate c : ring) {
                shp.putDouble(c.x).putDouble(c.y);
            }
        }
        Files.write(dir.resolve(name + ".shp"), shp.array());

        ByteBuffer shx = header(100 + 8, box);
        shx.order(ByteOrder.BIG_ENDIAN).putInt(50).putInt(contentBytes / 2);
        Files.write(dir.resolve(name + ".shx"), shx.array());

        // one record with a numeric ID field
        ByteBuffer dbf = ByteBuffer.allocate(32 + 32 + 1 + 11 + 1).order(ByteOrder.LITTLE_ENDIAN);
        Calendar now = Calendar.getInstance();
        dbf.put((byte) 3).put((byte) (now.get(Calendar.YEAR) - 1900)).put((byte) (now.get(Calendar.MONTH) + 1))
                .put((byte) now.get(Calendar.DAY_OF_MONTH)).putInt(1).putShort((short) 65).putShort((short) 11);
        dbf.position(32);
        dbf.put("ID".getBytes("US-ASCII")).position(32 + 11);
        dbf.put((byte) 'N').position(32 + 16);
        dbf.put((byte) 10).put((byte) 0).position(64);
        dbf.put((byte) 0x0D).put((byte) ' ').put(String.format("%10d", 1).getBytes("US-ASCII")).put((byte) 0x1A);
        Files.write(dir.resolve(name + ".dbf"), dbf.array());
        return name;
    }

    /** shapefile outer rings run clockwise, holes counter-clockwise */
    private static Coordinate[] oriented(Coordinate[] ring, boolean counterClockwise) {
        if (Orientation.isCCW(ring) != counterClockwise) {
            Coordinate[] reversed = new Coordinate[ring.length];
            for (int i = 0; i < ring.length; i++) {
                reversed[i] = ring[ring.length - 1 - i];
            }
            return reversed;
        }
        return ring;
    }

    private static ByteBuffer header(int fileBytes, Envelope box) {
        ByteBuffer buffer = ByteBuffer.allocate(fileBytes).order(ByteOrder.BIG_ENDIAN);
        buffer.putInt(9994).position(24);
        buffer.putInt(fileBytes / 2);
        buffer.order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(POLYGON);
        putBox(buffer, box);
        buffer.position(100);
        return buffer;
    }

    private static void putBox(ByteBuffer buffer, Envelope box) {
        buffer.putDouble(box.getMinX()).putDouble(box.getMinY()).putDouble(box.getMaxX()).putDouble(box.getMaxY());
    }
}
