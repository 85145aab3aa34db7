/*
 * Builds a one-window Swing tool that loads a PNG, JPG or BMP image, scales it to sides that are
 * multiples of 8, turns it black and white, shows a preview and writes it out as a C byte array
 * followed by display calls in a text area. The load button runs the file chooser, then getFile,
 * then getNewSize, then setImage. Pressing Enter in either size field reruns setImage on the same
 * file with the typed sizes. setImage chains resizeImage, convertToMonochrome and createCode.
 * Every stage works through the shared static fields for the window, current image, file and
 * widgets.
 */
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.prefs.Preferences;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Pic2LCD extends JLayeredPane {

	/**
	 * Stores the absolute path of the last chosen file; savePath is the starting folder used when
	 * nothing is stored yet.
	 */
	static Preferences prefs = Preferences.userNodeForPackage(Pic2LCD.class);
	static final String PREF_NAME_filepath = "pic2lcd_preference_path";
	static final String PREF_NAME_filename = "pic2lcd_preference_name";
	static String savePath = "/Volumes";
	/**
	 * Stays null until an image is loaded, so Enter in a size field before that makes ImageIO.read
	 * throw inside setImage's try, which only prints the trace.
	 */
	static File imageFile;
	
	static JFrame frame;
	static BufferedImage img;
	static JLabel image;
	static JTextField textWidth;
	static JTextField textHeight;
	static JTextArea textArea;
	static JButton loadButton;
	static JButton clipboardButton;
	/**
	 * Set by the constructor and used as the parent component of the file chooser dialog.
	 */
	static Pic2LCD img2OLED;


	public static void main(String[] args) {
		frame = new JFrame();

		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
			}
		});

		frame.setTitle("Pic2LCD ImageData");
		frame.setResizable(false);

		Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
		frame.setSize(600,370);
		// These bounds replace the size set just above, so the window ends up 600 by 420.
		frame.setBounds(d.width/2-400, d.height/2-200, 600, 420);
		frame.setUndecorated(false);

		JComponent newContentPane = new Pic2LCD();
		newContentPane.setOpaque(true);
		frame.setContentPane(newContentPane);

		Font font = new Font("Arial", Font.PLAIN, 18);   
		Font font2 = new Font("Arial", Font.PLAIN, 12);  
		frame.setFont(font); 
		frame.setForeground(Color.WHITE);

		image = new JLabel("");
		// Starts at 128 by 64 to match the default size fields; setImage later resizes the label
		// to each image.
		image.setBounds(33, 130, 128, 64);
		image.setFont(font);
		image.setForeground(Color.BLACK);
		image.setBackground(Color.BLACK);
		image.setOpaque(true);
		frame.add(image);

		textWidth = new JTextField("128");
		textWidth.putClientProperty("JTextField.buttonType", "textured");
		textWidth.setBounds(30, 70, 55, 30);
		textWidth.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				// Both fields are read on every Enter, and setImage rounds the two values down to
				// multiples of 8.
				setImage(imageFile, Integer.valueOf(textWidth.getText()), Integer.valueOf(textHeight.getText()));
			}
		});
		frame.add(textWidth);

		textHeight = new JTextField("64");
		textHeight.putClientProperty("JTextField.buttonType", "textured");
		textHeight.setBounds(110, 70, 55, 30);
		textHeight.addActionListener(new java.awt.event.ActionListener() {

			public void actionPerformed(java.awt.event.ActionEvent e) {
				setImage(imageFile, Integer.valueOf(textWidth.getText()), Integer.valueOf(textHeight.getText()));
			}
		});
		frame.add(textHeight);
		

		loadButton = new JButton("Load Image");
		loadButton.putClientProperty("JButton.buttonType", "textured");
		loadButton.setBounds(30, 30, 135, 30);
		loadButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							JFileChooser fc = new JFileChooser();
							// The stored value is a file path, and JFileChooser opens that file's
							// parent folder when given a non-directory.
							fc.setCurrentDirectory(new File(prefs.get(PREF_NAME_filepath, savePath)));
							fc.setDialogType(JFileChooser.OPEN_DIALOG); 
							fc.setDialogTitle("Load Image from ...");	 
							fc.setFileSelectionMode(JFileChooser.FILES_ONLY);

							javax.swing.filechooser.FileFilter filter = new FileNameExtensionFilter("*.png, *.jpg, *.bmp", "png", "PNG", "jpg", "JPG", "bmp", "BMP");
							fc.setFileFilter(filter);			

							int returnVal = fc.showDialog(img2OLED, "Load");

							if (returnVal == JFileChooser.APPROVE_OPTION) {
								// Lets a name typed without an extension still find the image file
								// on disk.
								imageFile = getFile(fc.getSelectedFile());
								prefs.put(PREF_NAME_filepath, imageFile.getAbsolutePath());
								// Read here only for its dimensions; setImage reads the file again
								// before scaling.
								img = ImageIO.read(imageFile);
								// For example, a 640 by 480 image becomes 256 by 192.
								int[] newSize = getNewSize(img.getWidth(), img.getHeight());
								setImage(imageFile, newSize[0], newSize[1]);
							}
							
						}

						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});

		frame.add(loadButton);
		

		clipboardButton = new JButton("Copy Into Clipboard");
		clipboardButton.putClientProperty("JButton.buttonType", "textured");
		clipboardButton.setBounds(355, 320, 175, 30);
		clipboardButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						try {
							Toolkit toolkit = Toolkit.getDefaultToolkit();
							Clipboard clipboard = toolkit.getSystemClipboard();
							StringSelection selection = new StringSelection(textArea.getText());
							// No clipboard owner is passed, so nothing is told when other content
							// later replaces this text.
							clipboard.setContents(selection, null);
						}
						catch(Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		});

		frame.add(clipboardButton);
		

		textArea = new JTextArea();
		textArea.putClientProperty("JTextArea.buttonType", "textured");
		textArea.setBackground(new Color (250,250,250));
		
		JScrollPane scrollPane = new JScrollPane(textArea); 
		scrollPane.setBounds(335, 35, 220, 270);
		frame.add(scrollPane);
		

		frame.setVisible(true);
		// With no layout manager, the absolute setBounds positions of the widgets are what place
		// them.
		frame.setLayout(null);	    
		frame.setBackground(new Color(238,238,238));

		JLabel creditLabel = new JLabel("Created by Sam Example", SwingConstants.CENTER);
		creditLabel.setFont(font2);
		creditLabel.setForeground(Color.BLACK);
		creditLabel.setBounds(405, 335, 200, 100);
		frame.add(creditLabel);
		
	}


	public Pic2LCD() {
		img2OLED = this;
	}


	// Falls back to the same path with a known image extension appended
	static File getFile(File file) {
		// Tries the exact path first, then .png, .PNG, .jpg, .JPG, .bmp and .BMP in that order,
		// and returns the first that exists; if none exists the original file comes back and
		// reading it fails later.
		if (file.exists()) return file;
		File newFile = new File(file.getAbsolutePath() + ".png");
		if (newFile.exists()) return newFile;
		newFile = new File(file.getAbsolutePath() + ".PNG");
		if (newFile.exists()) return newFile;
		newFile = new File(file.getAbsolutePath() + ".jpg");
		if (newFile.exists()) return newFile;
		newFile = new File(file.getAbsolutePath() + ".JPG");
		if (newFile.exists()) return newFile;
		newFile = new File(file.getAbsolutePath() + ".bmp");
		if (newFile.exists()) return newFile;
		newFile = new File(file.getAbsolutePath() + ".BMP");
		if (newFile.exists()) return newFile;
		return file;
	}

	
	// Scales the longer side down to 256 and rounds both sides down to a multiple of 8
	static int[] getNewSize(int w, int h) {
		// Worked case: 1000 by 300 gives h = 256 × 0.3 = 76.8, cut to 76, then rounding makes 256
		// by 72. An image of 100 by 50 skips scaling and becomes 96 by 48. Any side under 8
		// becomes 0.
		if (w > 256 || h > 256) {
			if (w > h) {
				h = (int)(256f * ((float)h / w));
				w = 256;	
			}
			else {
				w = (int)(256f * ((float)w / h));
				h = 256;	
			}
		}
		w = w / 8 * 8;
		h = h / 8 * 8;
		return new int[]{w, h};
	}

	static void setImage(File file, int w, int h) {
		// Typed sizes arrive here unrounded, so 130 becomes 128. A resulting 0 makes the
		// BufferedImage constructor throw, which the catch below prints.
		w = w / 8 * 8;
		h = h / 8 * 8;
		try {
			img = ImageIO.read(file);
			// The image is resized before it is made monochrome, so the preview and the code show
			// the same black-and-white picture.
			img = resizeImage(img, w, h);
			img = convertToMonochrome(img);
			createCode(img);
			textWidth.setText("" + w);
			textHeight.setText("" + h);
			image.setIcon(new ImageIcon(img));
			image.setBounds(33, 130, w, h);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static BufferedImage resizeImage(BufferedImage src, int w, int h) {
		// The new image starts fully black and has no alpha, so transparent parts of the source
		// end up black.
		BufferedImage resizedImg = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g2 = resizedImg.createGraphics();
		g2.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g2.drawImage(src, 0, 0, w, h, null);
		g2.dispose();
		return resizedImg;
	}

	private static BufferedImage convertToMonochrome(BufferedImage img) {
        // The target holds one bit per pixel, so drawing into it forces every pixel to black or
        // white.
        BufferedImage mono = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        Graphics2D g = mono.createGraphics();
        g.drawImage(img, 0, 0, null);
        g.dispose();
        return mono;
    }

	// Writes the pixels as binary byte literals, eight pixels per byte, one image row per line
	private static void createCode(BufferedImage img) {
		int w = img.getWidth();
		int h = img.getHeight();
		// The text opens the array and starts the first literal, because each later literal's
		// prefix is added after the previous byte closes.
		String text = "static const unsigned char PROGMEM picture[] = {\n\n" + "B";
		for (int y=0; y<h; y++) {
			int byteCounter = 0;
			int xCounter = 0;
			for (int x=0; x<w; x++) {
				// The image is binary here, so the low (blue) byte is zero only for black and
				// every white pixel writes a 1.
				if ((img.getRGB(x, y) & 0xff) > 0) text += "1";
				else text += "0";
				xCounter += 1;
				// Every 8 pixels close one literal. Because w is a multiple of 8, each row ends
				// exactly on a byte boundary. For example, a 16-pixel row gives two literals
				// separated by ", B" and then moves to a new line.
				if (xCounter == 8) {
					byteCounter += 1;
					if (byteCounter >= w/8) {
						// w*h-1 is the index of the last pixel and y*w+x is the current one, so
						// only the final byte gets no trailing comma and new literal.
						if (w*h-1 > y*w+x) text += ",\nB";
						byteCounter = 0;
					}
					else text += ", B";
					xCounter = 0;
				}
			}
		}
		text += " };\n\n";
		text += "display.clearDisplay();\n";
		// The bitmap is drawn at the top-left corner with the image's own width and height and
		// color value 1.
		text += "display.drawBitmap(0, 0, picture, " + w + ", " + h + ", 1);\n";
		text += "display.display();\n";
		textArea.setText(text);
	}

}
